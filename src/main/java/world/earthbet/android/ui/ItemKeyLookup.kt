package world.earthbet.android.ui

/** The `key` lookup handed to a `LazyListScope` items block: maps an index to its item's key. */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items' bounds, otherwise IndexOutOfBoundsException is thrown.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
