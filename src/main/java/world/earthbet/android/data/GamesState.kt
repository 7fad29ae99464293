package world.earthbet.android.data

import org.json.JSONObject

/** State shared by the game screens: social, progress, ranking, settings, notifications and status flags. */
data class GamesState(
    val social: JSONObject = JSONObject(),
    val progress: JSONObject = JSONObject(),
    val ranking: JSONObject = JSONObject(),
    val settings: JSONObject = JSONObject(),
    val notifications: JSONObject = JSONObject(),
    val loading: Boolean = true,
    val error: String? = null,
    val busy: Boolean = false,
    /** Numéro de révision du chat. */
    val chatRevision: Int = 0,
    /** Clé → horodatage (ms) associé à l'état « typing ». */
    val typing: Map<String, Long> = emptyMap()
)
