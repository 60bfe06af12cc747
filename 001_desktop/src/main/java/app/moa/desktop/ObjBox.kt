package app.moa.desktop

import app.docviewer.api.layout.DrawOp

/** 그림 개체의 상자 — 블록 번호, 쪽, 위치와 높이, 그릴 조작 목록. */
class ObjBox(val block: Int, val page: Int, val x: Float, val top: Float, val height: Float, ops: List<DrawOp>) {
  /**
   * Exposes the constructor's list itself rather than a separate list.
   */
  val ops: List<DrawOp> = ops
}
