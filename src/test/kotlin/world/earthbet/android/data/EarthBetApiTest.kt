/*
 * Checks EarthBetApi against the StandInServer: a successful reply parses to a JSON object, and a
 * failure is thrown as ApiFailure carrying either the unauthorized flag with the session-expired
 * sentence or the server's own message.
 */
package world.earthbet.android.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EarthBetApiTest : StandInTest() {
    private val api = EarthBetApi()

    /**
     * Runs the suspend call under runBlocking and returns the ApiFailure it must throw; success or
     * any other exception fails the test.
     */
    private fun failure(block: suspend () -> Unit) = assertThrows(ApiFailure::class.java) { runBlocking { block() } }

    @Test fun repliesAreJsonObjects() = runBlocking {
        val reply = api.request("me", token = signUp("Api1"))
        assertEquals("Api1", reply.getJSONObject("account").getString("pseudo"))
    }

    @Test fun status401IsUnauthorized() {
        val failure = failure { api.request("me", token = "inconnu") }
        assertTrue(failure.unauthorized)
        assertEquals("Ta session a expiré. Reconnecte-toi.", failure.message)
    }

    @Test fun otherFailuresCarryTheServerSentence() {
        val token = signUp("Api2")
        // A blank text sent to an existing user is a validation error rather than an auth one, so
        // unauthorized stays false and the message is the server's.
        val failure = failure { api.request("messages/${server.store.userId("Lina")}", "POST", JSONObject().put("text", " "), token) }
        assertFalse(failure.unauthorized)
        assertEquals("Le message est vide.", failure.message)
    }
}
