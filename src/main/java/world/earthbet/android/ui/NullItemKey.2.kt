package world.earthbet.android.ui

object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item, null included.
     */
    override fun invoke(it: Any?): Any? = null
}
