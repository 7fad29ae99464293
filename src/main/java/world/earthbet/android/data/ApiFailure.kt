package world.earthbet.android.data

/** Erreur remontée par le backend. */
class ApiFailure(
    val unauthorized: Boolean = false,
    message: String
) : Exception(message)
