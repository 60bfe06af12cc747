/*
 * Builds simple single-series charts for the editor. A dialog collects a title, a type and
 * label/value lines, parse validates them into points, and render paints a PNG at double
 * resolution through ChartPainter. The editor receives both the image and a Data record, whose xml
 * output read can turn back into Data so a chart can be edited again. The same limits are enforced
 * on both entry paths: 1 to 20 points, labels of at most 40 characters, magnitudes up to 1e12, and
 * pie values that are non-negative with at least one above zero.
 */
package app.moa.desktop

import app.docviewer.api.SheetData
import java.awt.BorderLayout
import java.awt.GridLayout
import java.io.StringReader
import javax.imageio.ImageIO
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import org.xml.sax.InputSource

internal object DocumentChart {
    data class Point(val label: String, val value: Double)
    /**
     * Uses the same sheetData and sheetChart helpers as render, so the saved XML and the painted
     * image describe identical cells.
     */
    data class Data(val title: String, val type: SheetChart.Type, val points: List<Point>) { fun xml(): String = XlsxWriter.chartXml(sheetData(title, points), sheetChart(title, type, points)) }

    /**
     * Any failure returns null instead of throwing: malformed XML, a missing element, a
     * non-numeric value or a failed require. DOCTYPE declarations are refused, and external DTD
     * and schema access is disabled while parsing.
     */
    fun read(xml: String): Data? = runCatching {
        val document = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
            setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
        }.newDocumentBuilder().parse(InputSource(StringReader(xml)))
        val chartNs = "http://schemas.openxmlformats.org/drawingml/2006/chart"
        val chart = document.documentElement
        // Exactly one plot kind must be present; single() throws when none or several are found,
        // so a document with both barChart and lineChart is rejected.
        val kind = listOf("pieChart" to SheetChart.Type.PIE, "barChart" to SheetChart.Type.BAR, "lineChart" to SheetChart.Type.LINE).mapNotNull { (name, type) -> chart.firstElement(chartNs, name)?.let { type to it } }.single()
        val plot = kind.second
        // Only one series is accepted, counting every descendant ser element of the plot.
        require(plot.getElementsByTagNameNS(chartNs, "ser").length == 1)
        val categories = requireNotNull(plot.firstElement(chartNs, "cat")?.firstElement(chartNs, "strCache")).cache(chartNs)
        val values = requireNotNull(plot.firstElement(chartNs, "val")?.firstElement(chartNs, "numCache")).cache(chartNs)
        // Categories and values must use the same idx set so that each label gets exactly one
        // value; keys {0,1} against {0,2} are rejected.
        require(categories.keys == values.keys)
        // Sorting by idx restores point order regardless of document order.
        val points = categories.toSortedMap().map { (index, label) -> val value = values.getValue(index).toDouble(); require(label.isNotBlank() && label.length <= 40 && value.isFinite() && abs(value) <= 1e12); Point(label, value) }
        require(kind.first != SheetChart.Type.PIE || (points.all { it.value >= 0 } && points.any { it.value > 0 }))
        // Joins every DrawingML t run under the title, so runs "Sa" and "les" read as "Sales". A
        // missing title gives an empty string, and the result is cut to 60 characters.
        val title = chart.firstElement(chartNs, "title")?.getElementsByTagNameNS("http://schemas.openxmlformats.org/drawingml/2006/main", "t")?.let { nodes -> (0 until nodes.length).joinToString("") { nodes.item(it).textContent } }.orEmpty().take(60)
        Data(title, kind.first, points)
    }.getOrNull()

    /**
     * Splits only at the first tab, or at the first comma when the line has no tab. So "A, 1,5"
     * fails, because "1,5" is not a number. Invalid input throws IllegalArgumentException, which
     * the dialog catches.
     */
    fun parse(text: String, type: SheetChart.Type): List<Point> {
        val rows = text.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
        require(rows.size in 1..20)
        val points = rows.map { line ->
            val parts = line.split(if ('\t' in line) '\t' else ',', limit = 2)
            val label = parts[0].trim(); val value = parts.getOrNull(1)?.trim()?.toDoubleOrNull()
            require(label.isNotEmpty() && label.length <= 40 && value != null && value.isFinite() && abs(value) <= 1e12); Point(label, value)
        }
        require(type != SheetChart.Type.PIE || (points.all { it.value >= 0 } && points.any { it.value > 0 }))
        return points
    }

    // Row 0 carries the title; each following row holds one point's label and value.
    private fun sheetData(title: String, points: List<Point>): SheetData = EditSheet(title, null).apply {
        // Two points give three rows: row 0 is ("", title), and row 1 holds the first label and a
        // value such as "10.0".
        setRaw(0, 1, title)
        points.forEachIndexed { i, p -> setRaw(i + 1, 0, p.label); setRaw(i + 1, 1, p.value.toString()) }
    }
    private fun sheetChart(title: String, type: SheetChart.Type, points: List<Point>) = SheetChart(type, 0, 0, points.size, 1, 0f, 0f, title = title)
    fun render(title: String, type: SheetChart.Type, points: List<Point>): ByteArray {
        val data = sheetData(title, points); val chart = sheetChart(title, type, points); val width = 720; val height = 420
        // The image is 1440x840 and scaled by 2, so ChartPainter draws in 720x420 logical units.
        // dispose runs even if painting throws.
        val image = java.awt.image.BufferedImage(width * 2, height * 2, java.awt.image.BufferedImage.TYPE_INT_RGB); val graphics = image.createGraphics()
        try { graphics.scale(2.0, 2.0); ChartPainter.paint(graphics, data, chart, width, height) } finally { graphics.dispose() }
        // check turns a missing PNG writer into an exception rather than an empty array.
        return java.io.ByteArrayOutputStream().use { output -> check(ImageIO.write(image, "png", output)); output.toByteArray() }
    }

    fun insert(editor: EditorView) {
        val selected = editor.selectedChart()
        val title = JTextField(selected?.title ?: tr("차트"), 30)
        val basic = SheetChart.Type.entries.take(3)
        // An existing chart whose type is outside the first three keeps that type as an extra
        // entry, so the combo index still maps back through types.
        val types = if (selected != null && selected.type !in basic) basic + selected.type else basic
        val typeBox = JComboBox(types.map { tr(it.label) }.toTypedArray()).apply { if (selected != null) selectedIndex = types.indexOf(selected.type).coerceAtLeast(0) }
        // Prefills one "label, value" line per point, using a tab instead when the label contains a
        // comma; num writes whole numbers without a fraction.
        val data = JTextArea(selected?.points?.joinToString("\n") { "${it.label}${if (',' in it.label) "\t" else ", "}${it.value.num()}" } ?: "${tr("항목 A")}, 10\n${tr("항목 B")}, 20", 8, 34)
        val form = JPanel(BorderLayout(0, 8)).apply { add(JPanel(GridLayout(0, 1, 0, 4)).apply { add(JLabel(tr("차트 제목"))); add(title); add(JLabel(tr("차트 종류"))); add(typeBox); add(JLabel(tr("한 줄에 항목과 숫자를 쉼표로 구분해 입력하세요."))) }, BorderLayout.NORTH); add(JScrollPane(data), BorderLayout.CENTER); add(JLabel(tr("HWPX와 모아 문서에는 편집용 차트 데이터를 저장합니다. 다른 형식에는 그림으로 저장됩니다.")), BorderLayout.SOUTH) }
        // Reopens after the error message until the input is valid or the user cancels, keeping
        // what was typed.
        while (JOptionPane.showConfirmDialog(editor.component, form, tr(if (selected != null) "차트 고치기" else "차트"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            val type = types[typeBox.selectedIndex]
            val points = runCatching { parse(data.text, type) }.getOrNull()
            if (points != null && title.text.trim().length <= 60) {
                // A blank title falls back to the default chart name.
                val name = title.text.trim().ifBlank { tr("차트") }
                if (selected != null) editor.replaceChart(render(name, type, points), Data(name, type, points)) else editor.insertImageBytes(render(name, type, points), Data(name, type, points))
                return
            }
            MDialog.info(editor.component, tr("차트"), tr("항목은 1~20개, 제목은 60자 이내로 입력하세요. 원형 차트 값은 음수가 될 수 없습니다."))
        }
    }

    /**
     * Searches all descendants, not only direct children.
     */
    private fun org.w3c.dom.Element.firstElement(ns: String, name: String): org.w3c.dom.Element? = getElementsByTagNameNS(ns, name).item(0) as? org.w3c.dom.Element
    /**
     * Requires 1 to 20 pt elements. A non-numeric idx throws, and a repeated idx keeps the last
     * value.
     */
    private fun org.w3c.dom.Element.cache(ns: String): Map<Int, String> { val points = getElementsByTagNameNS(ns, "pt"); require(points.length in 1..20); return (0 until points.length).associate { index -> val point = points.item(index) as org.w3c.dom.Element; point.getAttribute("idx").toInt() to requireNotNull(point.firstElement(ns, "v")).textContent } }
    /**
     * 10.0 becomes "10" and 2.5 stays "2.5".
     */
    private fun Double.num(): String = if (this % 1.0 == 0.0) toLong().toString() else toString()
}
