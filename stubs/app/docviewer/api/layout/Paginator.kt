/*
 * A plain stand-in for the layout engine of the app.docviewer library, which the program uses and
 * which is not part of this repository.
 */
package app.docviewer.api.layout

import app.docviewer.api.CancelToken
import app.docviewer.api.FlowDocument
import app.docviewer.api.Limits

class Paginator(private val measurer: TextMeasurer, private val limits: Limits = Limits.DEFAULT) {
    fun paginate(doc: FlowDocument, cancel: CancelToken): List<LaidOutPage> = emptyList()
}
