/*
 * Holds the state of a spreadsheet view behind DocView: a JTable over a DefaultTableModel, a list
 * of EditSheet objects with one held as current, undo and redo stacks, frozen-pane tables,
 * callbacks for status, dirty, save and lock events, and print options.
 */
package app.moa.desktop

import app.docviewer.api.CellStyle
import java.io.File
import java.util.ArrayList
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.table.DefaultTableModel
import kotlin.collections.ArrayDeque

class SheetView : DocView {
    private var file: File? = null
    private var savedFormat: String? = null      // format of the opened document
    /**
     * These callbacks are nullable, so each must be checked or called with ?.invoke() before use.
     */
    private var onStatus: (() -> Unit)? = null
    private var onDirty: (() -> Unit)? = null
    private var onSave: (() -> Unit)? = null
    private var canEdit: () -> Boolean
    private var onLocked: (() -> Unit)? = null
    private var untitled: String
    private var preferExt: String? = null
    private var dirty = false
    internal var zoom = 0f
    private val chartViews = ArrayList<JComponent>()
    private var frozenTop: JTable? = null   // frozen rows
    private var frozenLeft: JTable? = null  // frozen columns
    private var frozenCorner: JTable? = null
    private val sheets = ArrayList<EditSheet>()
    internal var current: EditSheet
    /**
     * Entries are typed Any, so any kind of edit record can be pushed; ArrayDeque here is
     * Kotlin's, imported explicitly.
     */
    internal val undo: ArrayDeque<Any>
    internal val redo: ArrayDeque<Any>
    /**
     * Anonymous subclass with an empty body, so it behaves exactly as DefaultTableModel.
     */
    internal val model = object : DefaultTableModel() {}
    internal val editorField: JTextField
    internal val table: JTable
    private var sizing = false
    private val rowHeader: JComponent
    private val refLabel: JLabel
    private val fx: JTextField
    private val bar: JPanel
    private val tabs: JPanel   // sheet tabs
    internal val root: JPanel
    /**
     * Being lateinit, reading sp before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: JScrollPane
    private var shownRows = 0
    private var fillCopy = false
    private var copiedStyles: List<List<CellStyle>>? = null
    private var paperName: String       // paper size for printing
    private var fitPage = false
    private var printSelectionOnly = false
    /**
     * Unlike onStatus, this callback receives the status text as a String.
     */
    private var onStatusText: (String) -> Unit
    private var grid = false   // show grid lines
}
