/*
 * Browse destination named by kind and optional id, with a derived depth.
 */
package world.earthbet.android.ui

internal data class Browse(val kind: String, val id: String = "") {
    /**
     * Only kind "tab" gives 0; every other kind gives 1.
     */
    val depth: Int get() = if (kind == "tab") 0 else 1
}
