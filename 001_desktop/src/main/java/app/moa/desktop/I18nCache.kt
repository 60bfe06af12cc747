package app.moa.desktop

// Access-ordered LRU cache holding at most 4000 entries.
private class I18nCache : LinkedHashMap<String, String>(512, 0.75f, true) {
    /**
     * Eviction runs after an insert pushes the size past 4000.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>) = size > 4000
}
