package app.moa.desktop

import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.engines.DocumentOpener
import java.io.File
import java.io.IOException

/** 편집기 내부면 → 문서 바이트. */
object Savers {

    fun bytes(doc: EDoc, fmt: SaveFormat): ByteArray = when (fmt) {
        SaveFormat.HWPX -> HwpxWriter.write(doc)
        SaveFormat.DOCX -> DocxWriter.write(doc)
        SaveFormat.HWP -> HwpWriter.write(doc)
        SaveFormat.MOAH -> MoaFormat.wrap(HwpxWriter.write(doc), MoaKind.DOC)
        SaveFormat.MOAW -> MoaFormat.wrap(DocxWriter.write(doc), MoaKind.WORD)
    }

    /**
     * 디스크에 직접 쓴다 (임시 파일에 쓴 뒤 교체).
     */
    fun save(doc: EDoc, target: File, fmt: SaveFormat) {
        val data = bytes(doc, fmt)
        // 쓰기 전에 바이트를 다시 열어 보고, 깨졌으면 여기서 예외로 멈춘다.
        verify(data, target.name)

        // The temp file sits beside the target so the rename stays in one directory; a path with
        // no parent uses the current directory.
        val tmp = File(target.parentFile ?: File("."), ".${target.name}.moa-tmp")
        tmp.writeBytes(data)
        // If the old file cannot be removed, the temp file is deleted before throwing, so nothing
        // is left behind.
        if (target.exists() && !target.delete()) {
            tmp.delete()
            throw IOException("파일을 덮어쓸 수 없습니다. 다른 프로그램에서 열려 있는지 확인해 주세요.")
        }
        if (!tmp.renameTo(target)) {
            // rename 이 실패하면 직접 쓰고 임시 파일을 지운다.
            target.writeBytes(data)
            tmp.delete()
        }
    }

    /** 저장할 바이트를 다시 해석해 본다. 깨진 채 남는 것보다 저장을 거부하는 편이 낫다. */
    fun verify(data: ByteArray, name: String) {
        val opener = DocumentOpener()
        val src = ByteArraySource(data)
        val engineName = MoaFormat.engineName(name)
        val detection = opener.detect(engineName, null, src)
        // The opened result is discarded; only an exception from parsing matters here.
        opener.open(src, detection, engineName, null, CancelToken())
    }
}
