/*
 * Creates a JLabel in Moa's UI font with the given size, weight and colour.
 */
package app.moa.desktop

import java.awt.Color

import javax.swing.JLabel

/** 간단한 라벨 팩토리. */
fun label(text: String, size: Float = 13f, bold: Boolean = false, color: Color = Moa.ink): JLabel =
    JLabel(text).apply {
        font = Moa.ui(size, bold); foreground = color
    }
