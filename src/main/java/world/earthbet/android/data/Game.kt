/*
 * Describes one game record and turns the bundled games.json asset into a list of them. load reads
 * the whole asset as text, walks the top-level JSON array and builds each Game from required keys,
 * so a missing or mistyped key throws JSONException rather than yielding a partial entry. players
 * and summary are recomputed from the stored fields on every read.
 */
package world.earthbet.android.data

import android.content.Context
import org.json.JSONArray

/** A game entry read from games.json. */
data class Game(
    val id: String,
    val title: String,
    val family: String,
    val minPlayers: Int,
    val maxPlayers: Int,
    val minutes: Int,
    val tagline: String,
    val rules: List<String>,
    /** Label forcé sur iOS (clé « iosBadge »), vide sinon. */
    val badge: String = ""
) {
    /**
     * An equal range collapses to one number: min 2, max 2 gives "2 joueurs", while min 2, max 6
     * gives "2 à 6 joueurs".
     */
    val players: String
        get() = "${if (minPlayers == maxPlayers) "$minPlayers" else "$minPlayers à $maxPlayers"} joueurs"

    val summary: String get() = "${players} · $minutes min"

    companion object {
        /**
         * linkedMapOf keeps insertion order, so iterating families yields the four keys in the
         * order listed here.
         */
        val families = linkedMapOf(
            "originals" to "Originals",
            "classics" to "Classiques",
            "words" to "Mots & quiz",
            "bluff" to "Bluff & arène"
        )

        /** Parse games.json bundled in app assets. */
        @Throws(java.io.IOException::class, org.json.JSONException::class)
        fun load(context: Context): List<Game> {
            val raw = context.assets.open("games.json").bufferedReader().use { it.readText() }
            val array = JSONArray(raw)
            val games = mutableListOf<Game>()
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                val ruleArray = o.getJSONArray("rules")
                val rules = mutableListOf<String>()
                for (j in 0 until ruleArray.length()) rules.add(ruleArray.getString(j))
                // Every key but iosBadge is required; isNull is true both when iosBadge is absent
                // and when it is JSON null, and either case leaves badge empty.
                games.add(
                    Game(
                        id = o.getString("id"),
                        title = o.getString("title"),
                        family = o.getString("family"),
                        minPlayers = o.getInt("minPlayers"),
                        maxPlayers = o.getInt("maxPlayers"),
                        minutes = o.getInt("minutes"),
                        tagline = o.getString("tagline"),
                        rules = rules,
                        badge = if (o.isNull("iosBadge")) "" else o.optString("iosBadge")
                    )
                )
            }
            return games
        }
    }
}
