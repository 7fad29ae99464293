package world.earthbet.android.ui

import org.json.JSONObject

/** A caught-or-false verdict. */
data class UnoVerdict(val id: Int, val accuser: Int, val accused: Int, val right: Boolean,
    val proof: JSONObject?, val top: JSONObject?, val color: Int, val loser: Int, val count: Int)
