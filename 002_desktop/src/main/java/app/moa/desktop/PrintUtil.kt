/*
 * Sends a PrinterJob to the printer, either straight away with copy and collation settings or
 * after a native print dialog attached to the owner's window. Both paths show print errors in a
 * message dialog and then queue afterClose on the event thread.
 */
package app.moa.desktop

import java.awt.Component
import java.awt.Window
import java.awt.print.PrinterJob
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.Copies
import javax.print.attribute.standard.DialogOwner
import javax.print.attribute.standard.DialogTypeSelection
import javax.print.attribute.standard.SheetCollate
import javax.swing.SwingUtilities

/** 인쇄 대화상자 — 네이티브 대화상자로 띄운다. */
object PrintUtil {

    /** 대화상자 없이 부수/순서(Collation) 지정해 바로 인쇄. */
    fun direct(job: PrinterJob, owner: Component, copies: Int, collate: Boolean, afterClose: () -> Unit) {
        val attrs = HashPrintRequestAttributeSet()
        // Copies is clamped to 1..999, so a zero or negative request prints one copy.
        attrs.add(Copies(copies.coerceIn(1, 999)))
        attrs.add(if (collate) SheetCollate.COLLATED else SheetCollate.UNCOLLATED)
        try {
            job.print(attrs)
        } catch (e: Exception) {
            MDialog.info(owner, tr("인쇄하지 못했습니다"), e.message ?: tr("프린터를 확인해 주세요."))
        }
        // Because it is queued with invokeLater, afterClose runs after this method returns, even
        // when printing failed.
        SwingUtilities.invokeLater { afterClose() }
    }

    /** afterClose: 정상이든 취소든 끝나면 호출되는 콜백. */
    fun run(job: PrinterJob, owner: Component, afterClose: () -> Unit) {
        val attrs = HashPrintRequestAttributeSet()
        // 대화상자를 앱 창에 붙인다
        val host = SwingUtilities.getWindowAncestor(owner) ?: owner as? Window
        if (host != null) attrs.add(DialogOwner(host))
        // 네이티브 대화상자 우선
        attrs.add(DialogTypeSelection.NATIVE)
        // 속성 붙인 대화상자가 실패하면 기본 대화상자로 다시 시도
        val ok = try { job.printDialog(attrs) } catch (e: Exception) { job.printDialog() }
        if (ok) {
            try {
                // Reuses attrs, which the attribute-taking dialog fills with the user's choices,
                // such as copies.
                job.print(attrs)
            } catch (e: Exception) {
                MDialog.info(owner, tr("인쇄하지 못했습니다"), e.message ?: tr("프린터를 확인해 주세요."))
            }
        }
        // 취소/실패/정상 모두 afterClose 를 한 번 호출
        SwingUtilities.invokeLater { afterClose() }
    }
}
