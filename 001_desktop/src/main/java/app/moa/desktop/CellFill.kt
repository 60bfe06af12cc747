/*
 * Holds a cell background color plus four optional side borders.
 */
package app.moa.desktop

import app.docviewer.api.Border

data class CellFill(val bg: Int, val left: Border?, val right: Border?, val top: Border?, val bottom: Border?)
