package world.earthbet.android.ui

/** A reaction pinned to a seat. */
data class UnoSeatReaction(val id: String, val from: Int, val to: Int?, val kind: String)
