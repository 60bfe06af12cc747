@file:JvmName("SaversKt")

package app.moa.desktop

import app.docviewer.api.Block

/**
 * Every format reports true, whatever the receiver.
 */
val SaveFormat.keepsObjects: Boolean get() = true

/** 표와 그림 객체만 보존 대상이다. */
fun SaveFormat.keeps(o: EObject): Boolean = o.block is Block.Table || o.block is Block.Image
