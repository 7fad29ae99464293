package world.earthbet.android.ui

/** Pénalité infligée à un siège, avec son motif. */
data class UnoPenalty(val id: Int, val seat: Int, val count: Int, val reason: String)
