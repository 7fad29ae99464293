/*
 * Exercises OnlineGames' live connection to the StandInServer. resume opens the connection and
 * pause closes it. A frame about a match changes the table only when it names the current match
 * and carries a higher seq than the last one applied.
 */
package world.earthbet.android.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnlineGamesTest : StandInTest() {
    @Test fun helloConnects() {
        val online = OnlineGames(signedIn("Live1"), {})
        online.resume()
        until { online.state.value.connected }
        online.pause()
    }

    @Test fun staleOrForeignStatesAreDropped() {
        val auth = signedIn("Live2")
        val online = OnlineGames(auth, {})
        online.resume()
        until { online.state.value.connected }
        online.quick(auth.games.first { it.id == "quizbet" })
        until { online.state.value.table.optString("phase") == "waiting" }
        val match = online.state.value.matchId
        // Pushes a frame to this user's open connection while holding the store's lock.
        fun push(frame: JSONObject) = server.store.locked { server.store.push(auth.state.value.account!!.id, frame) }
        fun state(matchId: String, seq: Int, phase: String) = push(JSONObject().put("type", "match")
            .put("event", JSONObject().put("kind", "state").put("matchId", matchId).put("seq", seq).put("phase", phase)))
        // Seq 5 for this match is applied; seq 4 is older and dropped; seq 9 names another match
        // and is dropped too, so the phase stays current.
        state(match, 5, "current")
        state(match, 4, "older")
        state("another", 9, "foreign")
        // Frames are handled in order, so once this one shows, the three states above were handled.
        push(JSONObject("""{"type":"rooms","rooms":[{"code":"FIN"}]}"""))
        until { online.state.value.rooms.any { it.optString("code") == "FIN" } }
        assertEquals("current", online.state.value.table.optString("phase"))
        online.pause()
    }
}
