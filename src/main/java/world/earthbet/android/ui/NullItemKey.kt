package world.earthbet.android.ui

/** Default lookup for a `LazyListScope` items block: `null` for every item. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * A null key per item leaves Compose keying items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
