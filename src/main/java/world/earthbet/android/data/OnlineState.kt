/*
 * Holds one immutable snapshot of the live connection, replaced by copy on each change; the
 * computed properties read ids out of the match and room objects.
 */
package world.earthbet.android.data

import org.json.JSONObject

/** What the live connection knows: rooms, the room, the queue and the match in progress. */
data class OnlineState(
    val connected: Boolean = false,
    val error: String? = null,
    val busy: Boolean = false,
    val rooms: List<JSONObject> = emptyList(),
    val room: JSONObject? = null,
    val queue: JSONObject? = null,
    /** The "start" event of the match. */
    val match: JSONObject? = null,
    /** The latest "state" event of the match. */
    val table: JSONObject = JSONObject(),
    val question: JSONObject? = null,
    val reveal: JSONObject? = null,
    val finished: JSONObject? = null,
    val choice: Int? = null,
    /** elapsedRealtime of the last start, state or question. */
    val syncedAt: Long = 0L,
    val notice: String? = null,
    val reactions: List<JSONObject> = emptyList(),
    val scores: Map<String, Int> = emptyMap(),
    val answered: Set<String> = emptySet(),
    val myResults: Map<Int, Boolean> = emptyMap(),
) {
    /**
     * Empty string when no match has started.
     */
    val matchId: String get() = match?.optString("matchId").orEmpty()
    /**
     * optString never returns null, so once match is set its gameId is used even when empty; the
     * room's is read only while match is null.
     */
    val gameId: String get() = match?.optString("gameId") ?: room?.optString("gameId").orEmpty()
    val result: JSONObject? get() = finished
    val receivedAt: Long get() = syncedAt
}
