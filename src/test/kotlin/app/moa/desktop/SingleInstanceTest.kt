package app.moa.desktop

import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SingleInstanceTest {
    @Test
    fun secondLaunchHandsItsAppAndFilesToTheRunningInstance() {
        val doc = File.createTempFile("moa-hand", ".hwpx").apply { deleteOnExit() }
        assertFalse(SingleInstance.handOff("word", listOf(doc)), "no instance listening")

        val got = ArrayBlockingQueue<Pair<String?, List<File>>>(1)
        // listen binds without address reuse, so a port left in TIME_WAIT by an earlier run on
        // this machine refuses the bind for up to a minute: try again until it binds.
        val handed = (1..90).any {
            SingleInstance.listen { app, files -> got.put(app to files) }
            SingleInstance.handOff("Sheet", listOf(doc, File("no-such-file.xlsx"))) || run { Thread.sleep(1000); false }
        }
        assertTrue(handed)

        val (app, files) = got.poll(5, TimeUnit.SECONDS)!!
        assertEquals("sheet", app)
        assertEquals(listOf(doc.absoluteFile), files)
    }
}
