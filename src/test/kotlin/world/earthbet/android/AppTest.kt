package world.earthbet.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import world.earthbet.android.data.SessionVault
import world.earthbet.android.stub.StandInServer

/**
 * Base of the UI tests: the stand-in backend for the test class, a fresh user signed up on it for
 * each test (its session saved before MainActivity starts, so the app restores it), and
 * MainActivity under the compose rule.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    companion object {
        lateinit var server: StandInServer
        private var users = 0
        private val http = OkHttpClient()

        @JvmStatic @BeforeClass
        fun startServer() {
            server = StandInServer()
            System.setProperty("earthbet.api", server.start())
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.close()
    }

    data class User(val pseudo: String, val id: String, val token: String)

    /** False starts the app signed out. */
    open val signedIn = true
    lateinit var me: User

    @get:Rule(order = 0)
    val session = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The factory's cached singleton keeps the first test's Application (and so its session vault).
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
                if (signedIn) {
                    me = signUp()
                    SessionVault(ApplicationProvider.getApplicationContext()).save(me.token)
                }
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Signs a new user up on the stand-in, through its REST API. */
    fun signUp(pseudo: String = "joueur${++users}", password: String = "motdepasse"): User {
        val r = api("auth/signup", "POST", JSONObject().put("pseudo", pseudo).put("email", "${pseudo.lowercase()}@exemple.fr")
            .put("password", password).put("birthDate", "2000-01-01"), null)
        return User(pseudo, r.getJSONObject("account").getString("id"), r.getString("token"))
    }

    /** A REST call to the stand-in as [token]'s user (setup and checks); a non-2xx reply throws. */
    fun api(path: String, method: String = "GET", body: JSONObject? = null, token: String? = me.token): JSONObject {
        val request = Request.Builder().url(System.getProperty("earthbet.api") + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        if (token != null) request.header("Authorization", "Bearer $token")
        return http.newCall(request.build()).execute().use { r ->
            val text = r.body!!.string()
            check(r.isSuccessful) { "$method $path: ${r.code} $text" }
            JSONObject(text)
        }
    }

    /** Waits until a node shows [text] (or has it as its description), and returns the first. */
    fun find(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodesWithContentDescription(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
        val byText = compose.onAllNodesWithText(text, substring)
        return if (byText.fetchSemanticsNodes().isNotEmpty()) byText.onFirst() else compose.onAllNodesWithContentDescription(text, substring).onFirst()
    }

    /**
     * Clicks [text]'s node once it is enabled (as a person waits for a busy button), through its own click action
     * when it has one: a touch could land while a sheet still slides in.
     */
    fun tap(text: String, substring: Boolean = false) {
        val node = find(text, substring)
        compose.waitUntil(10_000) { SemanticsProperties.Disabled !in node.fetchSemanticsNode().config }
        if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) node.performSemanticsAction(SemanticsActions.OnClick)
        else node.performClick()
        compose.waitForIdle()
    }

    /** Taps [text] once scrolled into view: scrolled just into view, a row at the bottom lies under the tab bar, so the tap goes to the row itself. */
    fun press(text: String) {
        find(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Waits for [condition] (a check on the stand-in's side), letting the main thread run the app's posted work meanwhile. */
    fun until(timeout: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Waits until nothing shows [text]. */
    fun gone(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** From the hub, into the Games world. */
    fun openGames() {
        tap("Games")
        find("Accueil")
    }
}
