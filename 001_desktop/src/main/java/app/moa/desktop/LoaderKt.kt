/*
 * Chooses the small letter-and-color badge for a document, either from the format detected after
 * opening or by guessing from the file before opening. Both overloads test sheet, then PDF-like,
 * then image, so the first match wins and anything else falls back to the document badge.
 */
@file:JvmName("LoaderKt")

package app.moa.desktop

import app.docviewer.api.DocumentFormat

import java.awt.Color
import java.io.File

/** 포맷 배지. */
internal fun badgeFor(format: DocumentFormat?): FormatBadge = when {
    format == null -> FormatBadge("?", Moa.inkFaint)
    format.isSheet -> FormatBadge("표", Moa.sheet)
    format.isPdfLike() -> FormatBadge("P", Moa.pdf)
    format.isImage -> FormatBadge("그", Moa.image)
    else -> FormatBadge("글", Moa.doc)
}

/** 열기 전 — 확장자로 추정한 배지. */
internal fun badgeFor(file: File, size: Int = 30): FormatBadge {
    // MOA's own kinds come first and carry their own letter and color; pptx is checked next,
    // before any format lookup.
    MoaKind.of(file)?.let { return FormatBadge(it.badge, it.color, size) }
    if (file.extension.equals("pptx", true))
        return FormatBadge("발", Color(0xE8710A), size)
    val format = DocumentFormat.fromExtension(file.extension)
    val (ch, color) = when {
        format == null -> "?" to Moa.inkFaint
        format.isSheet -> "표" to Moa.sheet
        format.isPdfLike() -> "P" to Moa.pdf
        format.isImage -> "그" to Moa.image
        else -> "글" to Moa.doc
    }
    return FormatBadge(ch, color, size)
}
