package app.moa.desktop

private object PatLengthDescending : Comparator<I18n.Pat> {
    /**
     * Arguments are swapped so longer patterns sort first; equal lengths compare equal.
     */
    override fun compare(a: I18n.Pat, b: I18n.Pat) = compareValues(b.rx.pattern.length, a.rx.pattern.length)
}
