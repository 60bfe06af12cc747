/*
 * Builds the edit dialogs for the selected image's size, placement, rotation, crop and border, and
 * for a single shape's properties. Each function reads the current values from EditorView, puts
 * them into spinners, checkboxes and combos, lays them out with form, and gives frame an OK
 * callback. That callback writes the values back through EditorView setters or through
 * replaceSelImage and replaceSelShape. Sizes are shown in millimetres and stored in points, using
 * 2.8346457 points per millimetre. The image properties dialog can close itself and open the crop
 * or border dialog in its place.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Border
import app.docviewer.api.Crop
import java.awt.FlowLayout
import javax.swing.JPanel
import javax.swing.SwingUtilities

// This part of the Dialogs object holds the dialogs that edit an image's properties, crop,
// and border, and a shape's properties. The object's other members are declared in the
// other parts. This part uses these members:
//   fun frame(component: Component, title: String, content: JComponent, s1: String? = null, onOk: () -> Boolean): JDialog
//   fun form(vararg rows: Pair<String, JComponent>): JPanel
//   fun num(v: Float, min: Double, max: Double, step: Double): JSpinner
//   fun JSpinner.f(): Float
//   fun check(t: String, v: Boolean): JCheckBox
//   fun <T> combo(items: List<T>, sel: T): JComboBox<T>
//   fun imageMm(v: Float): JSpinner
//   fun imageCropPct(v: Float): JSpinner
//   fun shapeMm(v: Float): JSpinner
//   val SHAPE_NAMES: List<Pair<ShapeKind, String>>
//   class ColorBtn(color: Int, emptyText: String?) : JButton
/** 작은 입력창들을 한 곳에서 여는 다이얼로그 모음. */
object Dialogs {
    /** 그림 개체 속성 — 크기·회전·글 배치·가로 위치를 숫자로 넣는다. */
    fun imageProps(ed: EditorView) {
        // Returns with no dialog when there is no image size. The ratio comes from the starting
        // size, so the lock keeps the original proportions even after edits. A zero width falls
        // back to a ratio of 1.
        val (w0, h0) = ed.imageSize() ?: return
        val ratio = if (w0 > 0f) h0 / w0 else 1f
        val w = imageMm(w0)
        val h = imageMm(h0)
        val lock = check("비율 고정", true)
        // This guard stops the two listeners from feeding each other. Setting h from w fires h's
        // listener, which would otherwise set w again from a rounded value and make it drift.
        var busy = false
        w.addChangeListener {
            if (!busy && lock.isSelected) {
                busy = true
                // With w0=100 and h0=50 the ratio is 0.5. A width of 80.04 gives 400.2 after
                // multiplying by 10, which rounds to 400, so the height becomes 40.0.
                h.value = ((w.f() * ratio * 10).let { Math.round(it) / 10f }).toDouble()
                busy = false
            }
        }
        h.addChangeListener {
            // The ratio>0 test skips the division when the original height was zero.
            if (!busy && lock.isSelected && ratio > 0f) {
                busy = true
                val nw = h.f() / ratio
                w.value = ((Math.round(nw * 10) / 10f)).toDouble()
                busy = false
            }
        }
        val aligns = listOf(Align.LEFT, Align.CENTER, Align.RIGHT)
        val alignNames = listOf("왼쪽", "가운데", "오른쪽")
        // A null alignment counts as left. indexOf returns -1 for an alignment outside the three,
        // and coerceAtLeast(0) then selects left.
        val place = combo(alignNames, alignNames[aligns.indexOf(ed.imageAlign ?: Align.LEFT).coerceAtLeast(0)])
        val wrapNames = EditorView.WRAPS.map { it.second }
        // A wrap value that is not in WRAPS starts the combo on its first entry.
        val wrap = combo(wrapNames, EditorView.WRAPS.firstOrNull { it.first == ed.objWrap }?.second ?: wrapNames[0])
        // 원래 크기로 — 원본 크기(pt)를 mm로 환산해 넣는다.
        val orig = MButton("원래 크기", null, BtnStyle.SECONDARY) {
            ed.imageNaturalSize()?.let { (nw, nh) ->
                busy = true
                w.value = (Math.round(nw / 2.8346457f * 10) / 10f).toDouble()
                h.value = (Math.round(nh / 2.8346457f * 10) / 10f).toDouble()
                busy = false
            }
        }
        // 원래 크기·자르기·테두리 — 자르기와 테두리는 이 창을 닫고 해당 창을 연다.
        val more = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(orig)
            add(MButton("자르기…", null, BtnStyle.SECONDARY) {
                // Closes this dialog without running its OK step, so values edited here are
                // dropped before the crop dialog opens.
                SwingUtilities.getWindowAncestor(this@apply)?.dispose()
                imageCrop(ed)
            })
            add(MButton("테두리…", null, BtnStyle.SECONDARY) {
                SwingUtilities.getWindowAncestor(this@apply)?.dispose()
                imageBorder(ed)
            })
        }
        // 그림을 돌린 각도(도).
        val rot = num(ed.selImageBlock?.rotation ?: 0f, 0.0, 359.0, 1.0)
        frame(ed.component, "개체 속성 — 그림", form(
            "너비 (mm)" to w,
            "높이 (mm)" to h,
            "" to lock,
            "회전 (도)" to rot,
            "글 배치" to wrap,
            "가로 위치" to place,
            "" to more,
            "" to label("모서리 손잡이를 끌어도 비율을 지키며 크기가 바뀌어요", 12f, inkk = Moa.inkFaint),
        )) {
            // Converts the millimetre fields back to points before storing them.
            ed.setImageSize(w.f() * 2.8346457f, h.f() * 2.8346457f)
            ed.imageAlign = aligns[place.selectedIndex]
            ed.setWrap(EditorView.WRAPS[wrap.selectedIndex].first)
            val deg = rot.f()   // 각도가 바뀐 때만 그림을 교체한다
            // Compares the new angle with the block's current rotation, or with 0 when there is no
            // block.
            if (deg != (ed.selImageBlock?.rotation ?: 0f)) ed.replaceSelImage { it.withGeom(rotation = rot.f()) }
            true
        }.isVisible = true
    }

    /** 그림 자르기 — 원본에서 가릴 네 변의 비율. */
    fun imageCrop(ed: EditorView) {
        val im = ed.selImageBlock ?: return
        // A missing crop is treated as a Crop() with no cut.
        val c = im.crop ?: Crop()
        val l = imageCropPct(c.l); val t = imageCropPct(c.t)
        val r = imageCropPct(c.r); val b = imageCropPct(c.b)
        // 자르기 후 개체 크기를 남은 부분에 맞출지 고른다.
        val keep = check("그림 크기를 남은 부분에 맞추기", true)
        frame(ed.component, "그림 자르기", form(
            "왼쪽 (%)" to l,
            "위쪽 (%)" to t,
            "오른쪽 (%)" to r,
            "아래쪽 (%)" to b,
            "" to keep,
            "" to label("0으로 두면 자르지 않아요. 잘라 낸 부분은 원본에 남아 다시 늘릴 수 있어요", 12f, inkk = Moa.inkFaint),
        )) {
            // Turns percentages into fractions, so 25% becomes 0.25.
            val (nl, nt, nr, nb) = listOf(l, t, r, b).map { it.f() / 100f }
            // Each opposite pair of edges may cut at most 95%. Left 50 and right 46 sum to 0.96,
            // which is rejected with a message, and the callback returns false.
            if (nl + nr > 0.95f || nt + nb > 0.95f) { MDialog.info(ed.component, "그림 자르기", "너무 많이 잘라요. 양쪽 합이 95%를 넘지 않게 해 주세요."); false }
            else {
                val nc = Crop(nl, nt, nr, nb)
                ed.replaceSelImage { old ->
                    if (!keep.isSelected) old.copy(crop = nc)
                    else {
                        // 이전 자르기에 견주어 남은 비율만큼 개체 크기를 바꾼다
                        val oc = old.crop ?: Crop()
                        // Size scales by the new visible fraction over the old one. With width
                        // 80pt and an old crop of 0.1 on each side, a new crop of 0.2 on each side
                        // gives 80×0.6/0.8 = 60pt.
                        old.copy(
                            crop = nc,
                            widthPt = old.widthPt * (1f - nl - nr) / (1f - oc.l - oc.r),
                            heightPt = old.heightPt * (1f - nt - nb) / (1f - oc.t - oc.b),
                        )
                    }
                }
                true
            }
        }.isVisible = true
    }

    /** 그림 테두리 — 색·굵기·끄기. */
    fun imageBorder(ed: EditorView) {
        val im = ed.selImageBlock ?: return
        // With no border, the dialog starts at opaque black and 1pt with "no border" checked.
        val col = ColorBtn(im.border?.color ?: 0xFF000000.toInt(), null)
        val width = num((im.border?.widthPt ?: 1f), 0.25, 12.0, 0.25)
        val none = check("테두리 없음", im.border == null)
        frame(ed.component, "그림 테두리", form(
            "선 색" to col,
            "선 굵기 (pt)" to width,
            "" to none,
        )) {
            // im이 아니라 교체 시점의 블록을 고친다.
            ed.replaceSelImage { it.copy(border = if (none.isSelected) null else Border(col.color, width.f())) }
            // When "no border" is checked, the colour and width fields are ignored.
            true
        }.isVisible = true
    }

    /** 도형 개체 속성 — 모양·크기·회전·선·채우기·글 배치를 숫자로. 묶은 도형은 먼저 묶기를 풀어야 한다. */
    fun shapeProps(ed: EditorView) {
        val (_, sh) = ed.selShape() ?: return
        // A grouped shape, one with non-null parts, only gets a hint and opens no dialog.
        if (sh.parts != null) { ed.onHint?.invoke(tr("묶은 도형은 [묶기 풀기] 한 뒤에 고쳐 주세요")); return }
        val w = shapeMm(sh.widthPt); val h = shapeMm(sh.heightPt)
        val kinds = SHAPE_NAMES.map { it.second }
        val kind = combo(kinds, SHAPE_NAMES.first { it.first == sh.kind }.second)
        // A shape with no line starts at colour 0 with a default width of 0.75pt.
        val lineCol = ColorBtn((sh.line?.color ?: 0), "선 없음")
        val lineW = num((sh.line?.widthPt ?: 0.75f), 0.25, 12.0, 0.25)
        val fill = ColorBtn(sh.fill, "채우기 없음")
        val wrapNames = EditorView.WRAPS.map { it.second }
        val wrap = combo(wrapNames, EditorView.WRAPS.firstOrNull { it.first == sh.place.wrap }?.second ?: wrapNames[0])
        // 회전 — 도형을 돌린 각도(도).
        val rot = num(sh.rotation, 0.0, 359.0, 1.0)
        frame(ed.component, "개체 속성 — 도형", form(
            "모양" to kind,
            "너비 (mm)" to w,
            "높이 (mm)" to h,
            "회전 (도)" to rot,
            "선 색" to lineCol,
            "선 굵기 (pt)" to lineW,
            "채우기" to fill,
            "글 배치" to wrap,
        )) {
            val newKind = SHAPE_NAMES[kind.selectedIndex].first
            val newWrap = EditorView.WRAPS[wrap.selectedIndex].first
            // 색이 0이면 선 없음
            val line = lineCol.color.takeIf { it != 0 }?.let { Border(it, lineW.f()) }
            // The shape's position values are converted and written together in one replacement.
            // Only the wrap field of place changes.
            ed.replaceSelShape {
                it.copy(
                    kind = newKind,
                    widthPt = w.f() * 2.8346457f,
                    heightPt = h.f() * 2.8346457f,
                    rotation = rot.f(),
                    line = line,
                    fill = fill.color,
                    place = it.place.copy(wrap = newWrap),
                )
            }
            true
        }.isVisible = true
    }

}
