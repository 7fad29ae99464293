/*
 * Turns a per-item key function into a lookup by list index.
 */
package world.earthbet.android.ui

class ItemKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
