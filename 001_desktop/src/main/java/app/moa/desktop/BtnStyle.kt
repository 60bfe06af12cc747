/*
 * Five named button style variants, with no data or behavior attached.
 */
package app.moa.desktop

enum class BtnStyle { PRIMARY, SECONDARY, GHOST, ICON, TOOL }
