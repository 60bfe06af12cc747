package app.moa.desktop

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.KeyEvent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JSpinner
import javax.swing.SwingUtilities
import javax.swing.Timer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Opens the character- and paragraph-shape dialogs on an editor, confirms a changed value and reads the EDoc. */
class DialogsTest {
    private fun <T : Component> find(root: Container, type: Class<T>): List<T> =
        root.components.flatMap { c -> (if (type.isInstance(c)) listOf(type.cast(c)) else emptyList()) + if (c is Container) find(c, type) else emptyList() }

    /** Waits for the modal dialog [title], sets its first spinner to [v] and presses its OK button. */
    private fun confirm(title: String, v: Double) {
        val t = Timer(100, null)
        t.addActionListener {
            val d = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == title } ?: return@addActionListener
            t.stop()
            find(d, JSpinner::class.java).first().value = v
            (d.rootPane.defaultButton as MButton).doClick()
        }
        t.start()
    }

    @Test
    fun charShapeAndParaShapeWriteTheChangedValueIntoTheDocument() {
        lateinit var ed: EditorView
        lateinit var f: JFrame
        SwingUtilities.invokeAndWait {
            ed = EditorView(EDoc(), null, null)
            f = JFrame().apply { contentPane.add(ed.component); setSize(900, 700); isVisible = true }
            val c = ed.canvasComponent
            "Shape me".forEach { ch -> c.keyListeners.forEach { it.keyTyped(KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch)) } }
            ed.selectAll()
        }
        try {
            confirm("글자 모양", 20.0)
            SwingUtilities.invokeAndWait { Dialogs.charShape(ed) }
            confirm("문단 모양", 30.0)
            SwingUtilities.invokeAndWait { Dialogs.paraShape(ed) }
            val p = ed.doc.blocks[0] as EPara
            assertEquals("Shape me", p.text.toString())
            assertTrue(p.fmts.all { it.size == 20f })
            assertEquals(30f, p.pfmt.indentLeft)
        } finally {
            SwingUtilities.invokeAndWait { f.dispose() }
        }
    }
}
