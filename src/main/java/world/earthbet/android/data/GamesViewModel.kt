package world.earthbet.android.data

import org.json.JSONArray
import org.json.JSONObject

// ─── JSON helpers ────────
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * A missing key or non-array value yields an empty list instead of throwing.
 */
fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key)?.objects() ?: emptyList()
