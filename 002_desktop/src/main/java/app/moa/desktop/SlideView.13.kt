/*
 * Implements the slide editor view's helpers for an animation list panel, inline table cell
 * editing, context menu items and a full-screen slide show. The slide show keeps its state in
 * shared mutable refs (current position in the slide order, count of revealed animations,
 * transition and appear progress, and timers), which slideShowNext, slideShowBack, slideShowClose
 * and the timer callbacks all read and update. Each step first stops the running frame timer, so
 * only one animation drives the canvas at a time. Visibility of animated objects comes from
 * slideShowHideAt, which recomputes the hidden set from the revealed count and never stores it.
 */
package app.moa.desktop

import java.awt.event.ActionEvent
import java.awt.image.BufferedImage
import java.util.Collections
import java.util.HashMap
import javax.swing.AbstractAction
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSpinner
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.Timer
import kotlin.jvm.internal.Ref

/**
 * Wraps a Deck for editing; every slide-show helper reads slides, master media and advance times
 * from this deck.
 */
class SlideView(private val deck: Deck) : DocView {
    /**
     * Holds slide indexes, one per row.
     */
    private val list: JList<Int>
    /**
     * Gets keyboard focus back when inline cell editing moves past the first or last row of a
     * table.
     */
    private val stage: Stage
    /**
     * Owns the key bindings made by bindKey and is the parent of the rehearsal dialog.
     */
    private val root: JPanel

    /**
     * Binds the keystroke while focus is anywhere inside root; the name n links the input map
     * entry to the action map entry, so reusing a name replaces the earlier action.
     */
    private fun bindKey(view: SlideView, ks: KeyStroke, n: String, act: () -> Unit) {
        view.root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, n)
        view.root.actionMap.put(n, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = act()
        })
    }

    // This group contains functions that handle actions for the animation panel.
    private fun animPaneName(b: SBox): String = when (b) {
        is SShape -> b.text.take(14).ifBlank { b.kind.label }
        is SImg -> if (b.chart.isNotEmpty()) "차트" else "그림"
        is STable -> "표"
        is SMedia -> b.name
        else -> "개체"
    }

    // Fills the animation list model.
    private fun animPaneFill(model: DefaultListModel<String>, items: List<SBox>, specs: List<AnimSpec>) {
        // Rebuilds the whole model so numbering stays 1-based and matches list order after any
        // reorder; specs must have at least as many entries as items, paired by index.
        model.clear()
        items.forEachIndexed { i, b ->
            val sp = specs[i]
            // Delay is stored in milliseconds and shown in seconds, so 1500 becomes 1.5.
            model.addElement(
                "${i + 1}. ${animPaneName(b)} — ${Deck.animLabel(sp.effect)}" +
                        (if (sp.after) " · 앞 효과 다음" else " · 누를 때") +
                        (if (sp.delay > 0) " · ${sp.delay / 1000.0}초 뒤" else "")
            )
        }
    }

    private fun animPaneLoad(list: JList<String>, after: JCheckBox, specs: List<AnimSpec>, delay: JSpinner) {
        // A negative index means no row is selected, so the controls keep their values.
        val k = list.selectedIndex
        if (k < 0) return
        after.isSelected = specs[k].after
        // The spinner works in seconds while the spec holds milliseconds.
        delay.value = specs[k].delay / 1000.0
    }

    private fun animPaneMove(
        list: JList<String>,
        items: List<SBox>,
        specs: List<AnimSpec>,
        model: DefaultListModel<String>,
        d: Int
    ) {
        // d is the step, such as -1 for up or 1 for down; a move past either end of the list does
        // nothing.
        val k = list.selectedIndex
        val j = k + d
        if (k < 0 || j !in items.indices) return
        // Both lists are swapped in lockstep so items[i] stays paired with specs[i].
        Collections.swap(items, k, j)
        Collections.swap(specs, k, j)
        animPaneFill(model, items, specs)
        // Reselects the moved row so repeated moves keep acting on the same object.
        list.selectedIndex = j
    }

    // This group contains functions for editing cells directly within a drawn table on the stage.
    // Moves editing to a neighbouring cell, wrapping across rows; moving forward past the last row adds a new row.
    internal fun editCellGo(r: Int, c: Int, t: STable, view: SlideView, dr: Int, dc: Int) {
        // Example with 3 columns: moving forward from (1, 2) gives column 3, which wraps to (2,
        // 0); moving back from (0, 0) gives (-1, 2), which is out of range.
        var nr = r;
        var nc = c + dc
        if (nc >= t.cols) {
            nc = 0; nr++
        } else if (nc < 0) {
            nc = t.cols - 1; nr--
        }
        nr += dr
        // The current inline editor is closed before any new row is added or another cell opens.
        view.endInline()
        // Only forward moves grow the table; a vertical move (dc 0) past the last row just leaves
        // the table.
        if (nr >= t.rows && dc > 0) {
            view.checkpoint()
            // The new row takes the average row height, so the table grows by one row's share and
            // the other rows keep their size.
            val rh = t.h / t.rows
            t.cells.add(MutableList(t.cols) { "" });
            t.h += rh;
            view.touched()
        }
        // Checked against the row count after any added row, so the new last row can be edited
        // right away.
        if (nr in 0 until t.rows) {
            view.editCell(t, nr, nc)
        } else view.stage.requestFocusInWindow()
    }

    private fun contextMenuItem(p: JPopupMenu, s: String, a: () -> Unit): JMenuItem {
        // Returns the item that the menu added so callers can adjust it further.
        val item = JMenuItem(s); item.addActionListener { a() }; return p.add(item)
    }

    // This group contains functions that run the slide show.
    // If the following animation starts after this one, run the next step,
    // after its delay if it has one.
    private fun slideShowNextChain(
        nextAuto: AnimSpec?,
        win: JWindow,
        timer: Ref.ObjectRef<Timer?>,
        trans: Ref.FloatRef,
        appear: Ref.FloatRef,
        appearing: Ref.ObjectRef<SBox?>,
        order: List<Int>,
        pos: Ref.IntRef,
        revealed: Ref.IntRef,
        previewOnly: Boolean,
        prevImg: Ref.ObjectRef<BufferedImage?>,
        canvas: SlideShowCanvas,
        view: SlideView,
        presTick: Ref.ObjectRef<Timer?>,
        advTimer: Ref.ObjectRef<Timer?>,
        pres: Ref.ObjectRef<JFrame?>,
        rehearse: Boolean,
        showT0: Long,
        spent: HashMap<Int, Long>,
        slideT0: Ref.LongRef,
        nextRef: Ref.ObjectRef<(() -> Unit)?>
    ) {
        // Runs nothing when the next animation is click-triggered; the show then waits for the
        // user.
        if (nextAuto != null) {
            val d = nextAuto.delay
            // The one-shot timer stops itself on its first tick, and the displayable check skips
            // the step if the show window was closed during the delay.
            if (d > 0) Timer(d) { e ->
                (e.source as Timer).stop(); if (win.isDisplayable) slideShowNext(
                    timer,
                    trans,
                    appear,
                    appearing,
                    order,
                    pos,
                    revealed,
                    previewOnly,
                    prevImg,
                    canvas,
                    view,
                    win,
                    presTick,
                    advTimer,
                    pres,
                    rehearse,
                    showT0,
                    spent,
                    slideT0,
                    nextRef
                )
            }.start() else slideShowNext(
                timer,
                trans,
                appear,
                appearing,
                order,
                pos,
                revealed,
                previewOnly,
                prevImg,
                canvas,
                view,
                win,
                presTick,
                advTimer,
                pres,
                rehearse,
                showT0,
                spent,
                slideT0,
                nextRef
            )
        }
    }

    /**
     * Returns the slide's animated boxes in play order, sorted by animsOfFirst and then
     * animsOfSecond; slideShowNext, slideShowBack and slideShowHideAt all index into this same
     * list.
     */
    private fun slideShowAnimsOf(view: SlideView, i: Int) =
        view.deck.slides[i].boxes().filter { it.anim.isNotEmpty() }
            .withIndex()
            .sortedWith(compareBy({ animsOfFirst(it) }, { animsOfSecond(it) }))
            .map { it.value }

    // For slide i, find the set of objects that should be hidden.
    // Objects whose entrance has not been revealed yet and objects whose exit has already played stay hidden.
    internal fun slideShowHideAt(view: SlideView, i: Int, rev: Int): Set<SBox> {
        // Example with [A entrance, B exit, C entrance] and rev 1: only C is hidden; with rev 2, B
        // has played its exit, so B and C are hidden.
        val l = slideShowAnimsOf(view, i)
        return l.filterIndexed { k, b ->
            val sp = AnimSpec.parse(b.anim); (sp.entrance && k >= rev) || (sp.exit && k < rev)
        }.toSet()
    }

    // Run frames on a timer of the given animation time. step(progress 0..1), done() runs at the end.
    private fun slideShowRun(timer: Ref.ObjectRef<Timer?>, canvas: SlideShowCanvas, ms: Int, step: (Float) -> Unit, done: () -> Unit) {
        // Stops any earlier frame timer so two animations never update the shared progress at
        // once.
        timer.element?.stop()
        val t0 = System.currentTimeMillis()
        // Ticks every 15 ms; progress is elapsed time over ms, capped at 1, so with ms 500 a tick
        // at 250 ms passes 0.5.
        val timer2 = Timer(15) { e: ActionEvent ->
            val p = ((System.currentTimeMillis() - t0).toFloat() / ms).coerceAtMost(1f)
            step(p);
            canvas.repaint()
            // The final tick always passes exactly 1 before done runs, so the step leaves its end
            // state.
            if (p >= 1f) { (e.source as Timer).stop(); done() }
        }
        timer2.start()
        // Stored in the shared ref so the next step or close can stop it.
        timer.element = timer2
    }

    // Add the time spent on the current slide to the records.
    // Rehearsal offers to store these times as auto-advance timings.
    internal fun slideShowLeaveSlide(spent: HashMap<Int, Long>, order: List<Int>, pos: Ref.IntRef, slideT0: Ref.LongRef) {
        val now = System.currentTimeMillis();
        // Merge adds to any earlier total, so a slide visited twice records the sum of both
        // visits.
        spent.merge(order[pos.element], now - slideT0.element) { a, b -> a + b };
        // Restarts the clock so the next slide's time starts at this moment.
        slideT0.element = now
    }

    /**
     * Arms the auto-advance timer with the current slide's advance time.
     * Not used in rehearsal or preview, nor on slides without an advance time.
     */
    internal fun slideShowArmAdvance(
        advTimer: Ref.ObjectRef<Timer?>,
        rehearse: Boolean,
        previewOnly: Boolean,
        view: SlideView,
        order: List<Int>,
        pos: Ref.IntRef,
        win: JWindow,
        revealed: Ref.IntRef,
        nextRef: Ref.ObjectRef<(() -> Unit)?>
    ) {
        // The earlier timer is always cleared, even when no new timer is armed, so a stale advance
        // never fires on a new slide.
        advTimer.element?.stop();
        advTimer.element = null
        if (rehearse || previewOnly) return
        // Advance time is read from the slide at the current position in the show order, not from
        // the position itself.
        val ms = view.deck.slides[order[pos.element]].advanceMs
        if (ms <= 0) return
        val timer = Timer(ms) { e -> armAdvanceTick(win, revealed, order, pos, nextRef, view, e) }
        timer.start()
        advTimer.element = timer
    }

    internal fun slideShowClose(
        timer: Ref.ObjectRef<Timer?>,
        presTick: Ref.ObjectRef<Timer?>,
        advTimer: Ref.ObjectRef<Timer?>,
        win: JWindow,
        pres: Ref.ObjectRef<JFrame?>,
        rehearse: Boolean,
        showT0: Long,
        view: SlideView,
        spent: HashMap<Int, Long>,
        order: List<Int>,
        pos: Ref.IntRef,
        slideT0: Ref.LongRef
    ) {
        // Stops every timer and media playback before disposing the windows, so no callback keeps
        // driving a closed canvas.
        timer.element?.stop(); presTick.element?.stop(); advTimer.element?.stop(); MediaPlayer.stop(); win.dispose()
        pres.element?.dispose()
        // In rehearsal mode, show the total time taken and ask whether to store the time spent on each slide
        // as that slide's auto-advance time for later presentations.
        if (rehearse) {
            // Counts the slide still showing at close, which no Next call recorded.
            slideShowLeaveSlide(spent, order, pos, slideT0)
            // Whole seconds, shown as m:ss, so 125 seconds reads 2:05.
            val total = (System.currentTimeMillis() - showT0) / 1000
            // Timings are stored only if the user answers yes and the deck is editable.
            if (JOptionPane.showConfirmDialog(
                    view.root,
                    "슬라이드 쇼 전체 시간: %d:%02d\n슬라이드마다 걸린 시간을 저장해서, 다음 슬라이드 쇼에서 자동으로 넘어가게 할까요?".format(
                        total / 60, total % 60
                    ),
                    "예행 연습", JOptionPane.YES_NO_OPTION
                ) == JOptionPane.YES_OPTION && view.editable()
            ) {
                // Changes to the deck are made between checkpoint and touched, as in editCellGo.
                view.checkpoint()
                // Each stored time is at least 500 ms; getOrNull skips indexes that no longer
                // exist in the deck.
                spent.forEach { (k, t) -> view.deck.slides.getOrNull(k)?.advanceMs = t.toInt().coerceAtLeast(500) }
                view.touched()
            }
        }
    }

    /**
     * Presents the next step: 1) the next animation, 2) the next slide's transition, 3) the next slide.
     * If there is no next, the slide show ends.
     * [previewOnly]: the show stays on the previewed slide and closes after its last animation.
     * [prevImg]: old slide snapshot for the slide transition.
     */
    internal fun slideShowNext(
        timer: Ref.ObjectRef<Timer?>,
        trans: Ref.FloatRef,
        appear: Ref.FloatRef,
        appearing: Ref.ObjectRef<SBox?>,
        order: List<Int>,
        pos: Ref.IntRef,
        revealed: Ref.IntRef,
        previewOnly: Boolean,
        prevImg: Ref.ObjectRef<BufferedImage?>,
        canvas: SlideShowCanvas,
        view: SlideView,
        win: JWindow,
        presTick: Ref.ObjectRef<Timer?>,
        advTimer: Ref.ObjectRef<Timer?>,
        pres: Ref.ObjectRef<JFrame?>,
        rehearse: Boolean,
        showT0: Long,
        spent: HashMap<Int, Long>,
        slideT0: Ref.LongRef,
        nextRef: Ref.ObjectRef<(() -> Unit)?>
    ) {
        // Any animation still running is cut short and its progress set to the end, so a quick
        // click shows the finished state.
        timer.element?.stop()
        trans.element = 1f;
        appear.element = 1f;
        appearing.element = null
        val list = slideShowAnimsOf(view, order[pos.element])
        if (revealed.element < list.size) {
            val b = list[revealed.element];
            // Incremented before the animation starts so slideShowHideAt already treats this box
            // as revealed.
            revealed.element++
            val sp = AnimSpec.parse(b.anim)
            // If the animation after this one is "after previous", chain from this animation's end.
            val nextAuto = list.getOrNull(revealed.element)?.let { AnimSpec.parse(it.anim) }?.takeIf { it.after }
            // Deferred in a lambda so it can run now or after the click delay.
            val start = {
                slideShowNextStart(
                    sp,
                    canvas,
                    appearing,
                    b,
                    appear,
                    nextAuto,
                    win,
                    timer,
                    trans,
                    order,
                    pos,
                    revealed,
                    previewOnly,
                    prevImg,
                    view,
                    presTick,
                    advTimer,
                    pres,
                    rehearse,
                    showT0,
                    spent,
                    slideT0,
                    nextRef
                )
            }
            // Animations started by a click with a delay begin only after that delay.
            if (sp.delay > 0 && !sp.after) Timer(sp.delay) { e ->
                (e.source as Timer).stop();
                // The window check drops the step if the show closed while waiting.
                if (win.isDisplayable) start()
            }.start() else start(); return
        }
        // No more animations -> move to the next slide and, if it has a transition, play it.
        if (pos.element + 1 < order.size && !previewOnly) {
            // Time and snapshot are taken before pos moves, so both belong to the outgoing slide.
            slideShowLeaveSlide(spent, order, pos, slideT0)
            prevImg.element = canvas.snapshot()
            pos.element++;
            // The new slide starts with all entrance animations hidden.
            revealed.element = 0
            // Armed when the slide appears, so the advance clock includes the transition.
            slideShowArmAdvance(advTimer, rehearse, previewOnly, view, order, pos, win, revealed, nextRef)
            val tm = view.deck.slides[order[pos.element]].transition
            if (tm.isNotEmpty()) {
                trans.element = 0f
                // The transition runs for 500 ms, with progress going into trans; the old snapshot
                // is dropped once it ends.
                slideShowRun(timer, canvas, 500, { trans.element = it }) { trans.element = 1f; prevImg.element = null }
            } else { prevImg.element = null; canvas.repaint() }
        } else slideShowClose(timer, presTick, advTimer, win, pres, rehearse, showT0, view, spent, order, pos, slideT0)
    }

    // Back is a simple cut -> no animation is replayed: just remove the latest reveal and return to the previous slide's end.
    internal fun slideShowBack(
        timer: Ref.ObjectRef<Timer?>,
        trans: Ref.FloatRef,
        appearing: Ref.ObjectRef<SBox?>,
        revealed: Ref.IntRef,
        canvas: SlideShowCanvas,
        pos: Ref.IntRef,
        order: List<Int>,
        prevImg: Ref.ObjectRef<BufferedImage?>,
        spent: HashMap<Int, Long>,
        slideT0: Ref.LongRef,
        view: SlideView,
        advTimer: Ref.ObjectRef<Timer?>,
        rehearse: Boolean,
        previewOnly: Boolean,
        win: JWindow,
        nextRef: Ref.ObjectRef<(() -> Unit)?>
    ) {
        // Back never animates, so the running timer is stopped and trans forced to 1.
        timer.element?.stop()
        trans.element = 1f;
        appearing.element = null
        when {
            // First undoes the last reveal on the current slide; only with none left does it
            // change slides.
            revealed.element > 0 -> {
                revealed.element--; canvas.repaint()
            }

            // At the first slide with nothing revealed, Back does nothing.
            pos.element > 0 -> {
                slideShowLeaveSlide(spent, order, pos, slideT0)
                // The earlier slide is shown in its end state with all its animations counted as
                // revealed.
                pos.element--
                revealed.element = slideShowAnimsOf(view, order[pos.element]).size
                // No transition image is kept, so the change is a plain cut.
                prevImg.element = null
                slideShowArmAdvance(
                    advTimer,
                    rehearse,
                    previewOnly,
                    view,
                    order,
                    pos,
                    win,
                    revealed,
                    nextRef
                ); canvas.repaint()
            }
        }
    }

    /** Find the visible media under the point (canvas coords). */
    internal fun slideShowMediaAt(order: List<Int>, pos: Ref.IntRef, canvas: SlideShowCanvas, revealed: Ref.IntRef, view: SlideView, px: Int, py: Int): SMedia? {
        // The slide is 720 by 405 logical units, scaled to fit and centered with margins.
        val i = order[pos.element]
        val sc = minOf(
            canvas.width / 720f,
            canvas.height / 405f
        )
        // Example with a 1440 by 1000 canvas: sc is min(2, 2.47) = 2, x0 is 0 and y0 is 95, so a
        // click at (200, 295) maps to (100, 100).
        val x0 = (canvas.width - 720f * sc) / 2;
        val y0 = (canvas.height - 405f * sc) / 2
        val x = (px - x0) / sc;
        val y = (py - y0) / sc
        // Media hidden by unplayed entrances or played exits cannot be hit.
        val hidden = slideShowHideAt(view, i, revealed.element)
        val media = view.deck.slides[i].media + view.deck.master.media
        // Master media follow the slide's own in the list, so lastOrNull picks a master media item
        // when both contain the point.
        return media.filter { it !in hidden }.lastOrNull { it.bounds().contains(x.toDouble(), y.toDouble()) }
    }
}
