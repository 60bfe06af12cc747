/*
 * Adds two integers, as a function value that can be passed to reduce or fold.
 */
package app.moa.desktop

internal val fontsUsedPlus = { a: Int, b: Int -> a + b }
