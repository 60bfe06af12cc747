/*
 * JFileChooser subclass that, just before approval, repoints a single selected file to the same
 * name in the folder currently shown. This fixes a leftover selection from an earlier folder.
 */
package app.moa.desktop

import java.io.File

import javax.swing.JFileChooser

/** 승인 직전에 선택 파일이 현재 표시 폴더와 어긋나 있으면 현재 폴더 기준으로 바로잡는 JFileChooser. */
open class MoaChooser(dir: File? = null) : JFileChooser(dir) {

    /** 생성 시점의 표시 폴더. */
    private val start: File? = currentDirectory?.absoluteFile

    /** 선택 파일의 폴더가 현재 표시 폴더와 다를 때, 저장 대화상자는 선택값이 처음 폴더에 남아 있으면,
     *  열기 대화상자는 선택 파일이 없고 현재 폴더에 같은 이름의 파일이 있으면
     *  selectedFile 을 현재 폴더 기준 같은 이름으로 바꾼다. */
    fun fixSelection() {
        val sel = selectedFile ?: return
        if (isMultiSelectionEnabled && selectedFiles.size > 1) return  // 여러 개 선택이면 손대지 않는다
        val cwd = currentDirectory?.absoluteFile ?: return
        val selParent = sel.absoluteFile.parentFile ?: return
        if (selParent == cwd) return  // 이미 같은 폴더 — 어긋남 없음
        val expected = File(cwd, sel.name)
        // For example, a save dialog opened in /a holding x.txt and then moved to /b still selects
        // /a/x.txt. Because /a equals start, the selection becomes /b/x.txt.
        val stale = if (dialogType == JFileChooser.SAVE_DIALOG) {
            selParent == start  // 저장: 선택값이 처음 열 때의 폴더에 머물러 있음
        } else !sel.exists() && expected.exists()
        if (!stale) return
        selectedFile = expected
        if (isMultiSelectionEnabled) selectedFiles = arrayOf(expected)
    }

    override fun approveSelection() { fixSelection(); super.approveSelection() }
}
