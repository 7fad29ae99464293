/*
 * Drives AuthViewModel against the StandInServer to check how a stored token fares on restore and
 * how a 401 ends a session. Each test seeds the token in SessionVault, builds a model, and polls
 * its state with until. The last test sends its request on a queue it runs by hand, so it controls
 * when the 401 is handled relative to a fresh sign-in.
 */
package world.earthbet.android.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthViewModelTest : StandInTest() {
    /**
     * A getter, so each use builds a new SessionVault over the application and reads back whatever
     * the model wrote.
     */
    private val vault get() = SessionVault(app)

    /**
     * The model restores in the background, so it is returned only once its state stops reporting
     * restoring.
     */
    private fun restored() = AuthViewModel(app).also { auth -> until { !auth.state.value.restoring } }

    @Test fun restoreKeepsTheTokenWhenTheServerIsUnreachable() {
        vault.save("gardé")
        // Port 0 takes a free port and closes it at once, so the API base points at nothing: the
        // request fails to connect instead of receiving a 401.
        System.setProperty("earthbet.api", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        try {
            val auth = restored()
            assertNull(auth.state.value.account)
            assertNotNull(auth.state.value.error)
        } finally {
            // Restored in finally, so later tests in the class reach the server even if an
            // assertion above fails.
            System.setProperty("earthbet.api", base)
        }
        // An unreachable server is not a rejection, so the token stays in the vault for the next
        // restore.
        assertEquals("gardé", vault.read())
    }

    @Test fun restoreDropsARejectedToken() {
        vault.save("inconnu")
        assertEquals("Ta session a expiré. Reconnecte-toi.", restored().state.value.error)
        assertNull(vault.read())
    }

    @Test fun a401EndsTheCurrentSession() {
        val auth = signedIn("Auth1")
        server.store.forgetTokens("Auth1")
        // runCatching swallows the thrown failure; only its effect on the model's state and on the
        // vault is checked.
        runBlocking { runCatching { auth.request("social") } }
        assertNull(auth.state.value.account)
        assertEquals("Ta session a expiré. Reconnecte-toi.", auth.state.value.error)
        assertNull(vault.read())
    }

    @Test fun a401KeepsASignInThatHappenedMeanwhile() {
        val auth = signedIn("Auth2")
        server.store.forgetTokens("Auth2")
        // The request runs on a queue the test drains by hand, so its 401 is handled after the new sign-in.
        val tasks = LinkedBlockingQueue<Runnable>()
        var failure: Throwable? = null
        CoroutineScope(Executor(tasks::add).asCoroutineDispatcher()).launch { failure = runCatching { auth.request("social") }.exceptionOrNull() }
        // Runs only the launch step, which sends the request; its reply comes back later as
        // another task on the same queue.
        tasks.take().run()
        auth.authenticate(false, "Auth2", PASSWORD, "", null)
        until { !auth.state.value.busy }
        val newToken = vault.read()
        // Waits up to ten seconds for the request's continuation and runs it only now, after the
        // new token is stored; !! fails the test if nothing arrives.
        tasks.poll(10, TimeUnit.SECONDS)!!.run()
        assertTrue((failure as ApiFailure).unauthorized)
        assertNotNull(auth.state.value.account)
        assertNotNull(newToken)
        assertEquals(newToken, vault.read())
    }
}
