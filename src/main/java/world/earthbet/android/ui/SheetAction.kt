/*
 * One sheet entry: its label, a destructive flag defaulting to false, and its callback.
 */
package world.earthbet.android.ui

data class SheetAction(val title: String, val destructive: Boolean = false, val action: () -> Unit)
