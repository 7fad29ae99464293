/*
 * Links the user's account to Facebook through a browser OAuth token flow and publishes the link
 * status as a StateFlow. connect opens the dialog, then suspends on a CompletableDeferred stored
 * in pending. callback completes it with the return URI, and resumed completes it with null after
 * 1.5 s if nothing arrived. The token from the return URI is posted to the backend through
 * auth.request. The finally block of connect always clears pending and busy, while load,
 * disconnect and reset only rewrite state.
 */
package world.earthbet.android.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Lien Facebook : on ouvre le dialogue OAuth du navigateur, on récupère le
 * jeton dans le fragment de l'URL de retour, puis on le déclare au backend.
 */
object FacebookLink {
    const val APP_ID = "YOUR_FACEBOOK_APP_ID"
    private const val REDIRECT = "https://app.example/fb/"

    private val mutable = MutableStateFlow(FacebookState())
    val state: StateFlow<FacebookState> = mutable.asStateFlow()

    /**
     * Shared by connect, callback and resumed; it is non-null only while a connect call awaits its
     * return URI.
     */
    private var pending: CompletableDeferred<Uri?>? = null

    /** Reçoit l'URL de retour du dialogue OAuth. */
    fun callback(uri: Uri) { pending?.complete(uri) }

    /** Filet de sécurité : si rien ne revient, on lâche après un court délai. */
    fun resumed() {
        val mine = pending ?: return
        CoroutineScope(Dispatchers.Main).launch {
            delay(1_500)
            // The identity check keeps a late timer from completing a newer connect attempt that
            // replaced pending.
            if (pending === mine) mine.complete(null)
        }
    }

    /** Statut du lien. */
    suspend fun load(auth: AuthViewModel) {
        runCatching { auth.request("me/facebook") }.onSuccess { data ->
            mutable.value = mutable.value.copy(linked = data.optBoolean("linked"))
        }
    }

    /**
     * Ouvre le dialogue OAuth ; renvoie un message d'erreur, ou null en cas de
     * succès, d'annulation ou de refus par l'utilisateur.
     */
    suspend fun connect(context: Context, auth: AuthViewModel): String? {
        // A second call while one is in flight returns null, so it reports no error.
        if (mutable.value.busy) return null
        mutable.value = mutable.value.copy(busy = true)
        try {
            // The random nonce is sent as state and compared on return, which rejects responses
            // that don't match this request.
            val nonce = UUID.randomUUID().toString()
            val url = Uri.parse("https://www.facebook.com/v19.0/dialog/oauth")
                .buildUpon()
                .appendQueryParameter("client_id", APP_ID)
                .appendQueryParameter("redirect_uri", REDIRECT)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("scope", "public_profile,user_friends")
                .appendQueryParameter("display", "touch")
                .appendQueryParameter("state", nonce)
                .build()
            val deferred = CompletableDeferred<Uri?>().also { pending = it }
            context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Null means the user came back without a redirect, which is treated as a
            // cancellation.
            val back = deferred.await() ?: return null

            // Parameters are read from the fragment, falling back to the query:
            // "#access_token=abc&state=n" gives {access_token=abc, state=n}. Parts without "=" are
            // dropped, and for duplicate keys the last one wins.
            val pairs = (back.encodedFragment ?: back.encodedQuery ?: "")
                .split("&")
                .mapNotNull { part ->
                    val bits = part.split("=", limit = 2)
                    if (bits.size == 2) bits[0] to Uri.decode(bits[1]) else null
                }
                .toMap()
            if (pairs["state"] != nonce) return "Connexion Facebook impossible."
            val token = pairs["access_token"]
            if (token != null) {
                val data = auth.request("me/facebook", method = "POST",
                                        body = JSONObject().put("accessToken", token))
                mutable.value = mutable.value.copy(
                    linked = true, friends = rows(data, "friends"))
                return null
            }
            // A user refusal (access_denied) stays silent; any other outcome without a token
            // yields the generic error.
            return if (pairs["error"] == "access_denied") null
                   else "Connexion Facebook impossible."
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into an error message.
            throw e
        } catch (e: Exception) {
            return e.message ?: "Connexion Facebook impossible."
        } finally {
            pending = null
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    suspend fun disconnect(auth: AuthViewModel) {
        // Local state is cleared even when the backend call fails.
        runCatching { auth.request("me/facebook", method = "DELETE") }
        mutable.value = FacebookState()
    }

    fun reset() { mutable.value = FacebookState() }
}
