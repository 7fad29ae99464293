package world.earthbet.android.ui

/** The `contentType` lookup handed to a `LazyListScope` items block: maps an index to its item's content type. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The lambda receives the item at index, never the index itself.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
