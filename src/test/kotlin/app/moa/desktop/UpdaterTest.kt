/*
 * Checks that Updater.newer compares versions number by number, so "1.10" beats "1.9" and
 * "1.0-beta" does not beat "1.0". It also checks that fetch returns null here.
 */
package app.moa.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UpdaterTest {
    @Test
    fun versionsCompareNumberByNumberAndNoAddressMeansNoUpdate() {
        assertEquals(listOf(true, false, false, true, false),
            listOf("1.10" to "1.9", "1.0" to "1.0.0", "1.2" to "1.10", "2.0.1" to "2.0", "1.0-beta" to "1.0").map { (a, b) -> Updater.newer(a, b) })
        assertNull(Updater.fetch())
    }
}
