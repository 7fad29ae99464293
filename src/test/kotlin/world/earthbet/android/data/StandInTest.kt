/*
 * Shared test setup: a polling helper that pumps the Robolectric main looper, and a base class
 * that starts one StandInServer per test class and points the earthbet.api system property at it.
 * Subclasses sign users up over the real EarthBetApi and get an AuthViewModel already restored
 * from the saved token. The property must be set before any EarthBetApi or AuthViewModel is built.
 */
package world.earthbet.android.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import world.earthbet.android.stub.StandInServer

/** Runs the main looper until [ok] holds (OkHttp answers on its own threads), failing after ten seconds. */
fun until(ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling the looper first lets main-thread work posted from network callbacks run before
        // the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (ok()) return
        // check throws IllegalStateException with the message "timed out" once ten seconds have
        // passed without the condition holding.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** A test class with the stand-in server running and `earthbet.api` pointing at it. */
abstract class StandInTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Signs a new user up on the stand-in and returns the token. */
    fun signUp(pseudo: String): String = runBlocking {
        EarthBetApi().request("auth/signup", "POST", JSONObject().put("pseudo", pseudo).put("email", "$pseudo@test.fr")
            .put("password", PASSWORD).put("birthDate", "2000-01-01")).getString("token")
    }

    /** An AuthViewModel restored from a stored token of a new user. */
    fun signedIn(pseudo: String): AuthViewModel {
        // The token is saved before the model is built, because the model restores from the vault
        // when it starts.
        SessionVault(app).save(signUp(pseudo))
        return AuthViewModel(app).also { auth -> until { auth.state.value.account != null } }
    }

    companion object {
        const val PASSWORD = "motdepasse"
        lateinit var server: StandInServer
        lateinit var base: String

        @JvmStatic @BeforeClass fun startServer() {
            server = StandInServer()
            base = server.start()
            System.setProperty("earthbet.api", base)
        }

        @JvmStatic @AfterClass fun stopServer() = server.close()
    }
}
