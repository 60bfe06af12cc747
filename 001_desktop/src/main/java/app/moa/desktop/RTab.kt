/*
 * Tab data: title, groups, and a context flag that defaults false.
 */
package app.moa.desktop

class RTab(val title: String, val groups: List<Group>, val context: Boolean = false)
