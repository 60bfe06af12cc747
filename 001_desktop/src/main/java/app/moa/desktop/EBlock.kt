package app.moa.desktop

/** A top-level block the editor owns: a paragraph or an opaque object. */
sealed class EBlock {
    /**
     * EObject.inherit treats null, 0 and an empty list in these fields as unset.
     */
    var sec: SecMeta? = null
    var hide: Int = 0
    var hfChanges: List<SecMeta.Hf> = emptyList()
}
