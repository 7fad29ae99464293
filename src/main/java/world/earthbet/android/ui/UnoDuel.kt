package world.earthbet.android.ui

import org.json.JSONObject

/** A duel playing out mid-flight: defender faces the attacker's card. */
data class UnoDuel(
    val id: Int,
    val by: Int,                    // accuser seat
    val seat: Int,                  // defender seat
    val attack: JSONObject,         // attacker's claimed card
    val defense: JSONObject,        // defender's actual card
    val defenderWins: Boolean,
)
