/*
 * Keeps the signed-in session: a bearer token held in memory and in SessionVault, plus the
 * AuthState exposed to the UI. The init block calls restore, which reads the stored token and
 * loads the account from "me". authenticate signs in or up and saves the new token, and signOut
 * clears it. Authenticated calls go through request, and an unauthorized ApiFailure in restore or
 * request wipes both the token and the vault. Avatar images are cached in memory under a key that
 * includes avatarRevision, so bumping it after an upload or removal forces a reload.
 */
package world.earthbet.android.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val api = EarthBetApi()
    private val vault = SessionVault(application)
    private val mutable = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = mutable.asStateFlow()
    val games: List<Game> = Game.load(application)
    /**
     * In-memory bearer token, where null means signed out. authenticate sets it only after the
     * vault save succeeds.
     */
    private var token: String? = null
    /**
     * Stays null until checkPhoto gets an answer, then true only for status 200.
     */
    private val photo = MutableStateFlow<Boolean?>(null)
    val hasPhoto = photo.asStateFlow()

    init {
        restore()
    }

    fun restore() {
        // Skipped while a sign-in or sign-out is running. The final state replaces the whole
        // AuthState, so fields not passed take their defaults.
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(restoring = true, error = null)
        viewModelScope.launch {
            try {
                token = withContext(Dispatchers.IO) { vault.read() }
                val current = token
                // With no stored token, no network call is made and the account stays null.
                val account = if (current == null) null else Account.from(api.request("me", token = current).getJSONObject("account"))
                mutable.value = AuthState(account = account, restoring = false)
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation is not shown as a restore error.
                throw error
            } catch (error: Exception) {
                // Only unauthorized failures drop the stored token, so a network error keeps it
                // for a later retry.
                if ((error as? ApiFailure)?.unauthorized == true) {
                    withContext(Dispatchers.IO) { runCatching { vault.clear() } }
                    token = null
                }
                mutable.value = AuthState(restoring = false, error = error.message ?: "Impossible de restaurer ta session. Réessaie.")
            }
        }
    }

    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        // The token is captured before the call, so a later sign-out or sign-in cannot change
        // which token this request used.
        val current = token ?: throw ApiFailure(true, "Ta session a expiré. Reconnecte-toi.")
        try {
            return api.request(path, method, body, current)
        } catch (error: ApiFailure) {
            // The session is cleared only if the token is still the one this call used, so a late
            // 401 from an old token does not sign out a newer session.
            if (error.unauthorized && token == current) {
                token = null
                withContext(Dispatchers.IO) { runCatching { vault.clear() } }
                mutable.value = AuthState(restoring = false, error = error.message)
            }
            throw error
        }
    }

    fun avatarRequest(context: android.content.Context, pseudo: String): coil.request.ImageRequest? {
        val current = token ?: return null
        // URLEncoder does form encoding and turns spaces into "+". Replacing them makes "Jean
        // Dupont" into "Jean%20Dupont" for the path, and a literal "+" was already encoded as
        // "%2B".
        val normalized = java.net.URLEncoder.encode(pseudo, Charsets.UTF_8.name()).replace("+", "%20")
        return coil.request.ImageRequest.Builder(context)
            .data("${EarthBetApi.base}avatar/$normalized")
            .addHeader("Authorization", "Bearer $current")
            .memoryCacheKey("avatar:${mutable.value.account?.id}:$pseudo:${mutable.value.avatarRevision}")
            .diskCachePolicy(coil.request.CachePolicy.DISABLED)
            .build()
    }

    fun refreshAvatars() {
        // The revision is part of the avatar memory cache key, and disk caching is off, so bumping
        // it makes every avatar load again.
        mutable.value = mutable.value.copy(avatarRevision = mutable.value.avatarRevision + 1)
    }

    suspend fun checkPhoto() {
        // Returns without a change when signed out or when no account is loaded yet.
        val current = token ?: return
        val pseudo = mutable.value.account?.pseudo ?: return
        try {
            val normalized = java.net.URLEncoder.encode(pseudo, Charsets.UTF_8.name()).replace("+", "%20")
            photo.value = api.send("avatar/$normalized", "GET", current) == 200
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // En cas d’échec, l’état de la photo reste inchangé.
        }
    }

    suspend fun uploadPhoto(jpeg: ByteArray) {
        // Unlike request, a failed status here throws without clearing the session.
        val current = token ?: throw ApiFailure(true, "Ta session a expiré. Reconnecte-toi.")
        val status = api.send("me/avatar", "PUT", current, jpeg)
        if (status != 200) throw ApiFailure(message = "Photo non enregistrée.")
        photo.value = true
        refreshAvatars()
    }

    suspend fun removePhoto() {
        // With no token this returns silently, while uploadPhoto throws.
        val current = token ?: return
        val status = api.send("me/avatar", "DELETE", current)
        if (status != 200) throw ApiFailure(message = "Photo non supprimée.")
        photo.value = false
        refreshAvatars()
    }

    fun clearError() {
        mutable.value = mutable.value.copy(error = null)
    }

    /**
     * Returns null when signed out, so callers cannot open the socket without a token.
     */
    fun socketRequest() = token?.let {
        okhttp3.Request.Builder().url("${EarthBetApi.base}ws")
            .header("Authorization", "Bearer $it").build()
    }

    suspend fun saveProfile(body: JSONObject) {
        // Goes through request, so a 401 also ends the session. Only the account field is
        // replaced.
        mutable.value = mutable.value.copy(account = Account.from(request("me/profile", "PATCH", body).getJSONObject("account")))
    }

    suspend fun rename(pseudo: String) {
        mutable.value = mutable.value.copy(
            account = Account.from(request("me/pseudo", "PATCH", JSONObject().put("pseudo", pseudo)).getJSONObject("account"))
        )
    }

    fun authenticate(signUp: Boolean, identifier: String, password: String, pseudo: String, birthDate: LocalDate?) {
        // Ignored while another call is running or a restore is in progress.
        if (mutable.value.busy || mutable.value.restoring) return
        val trimmedIdentifier = identifier.trim()
        val error = when {
            // For example, an identifier of "  " trims to empty and gives this message. Sign-in
            // does no further local check.
            trimmedIdentifier.isEmpty() || password.isEmpty() -> "Remplis tous les champs."
            signUp -> AuthValidation.signUp(pseudo.trim(), trimmedIdentifier, password, birthDate)
            else -> null
        }
        if (error != null) {
            mutable.value = mutable.value.copy(error = error)
            return
        }

        mutable.value = mutable.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                val body = JSONObject().put("password", password)
                if (signUp) {
                    body.put("pseudo", pseudo.trim())
                        .put("email", trimmedIdentifier.lowercase())
                        .put("birthDate", birthDate.toString())
                } else {
                    body.put("identifier", trimmedIdentifier)
                }
                val payload = api.request(if (signUp) "auth/signup" else "auth/signin", "POST", body)
                val newToken = payload.getString("token")
                val account = Account.from(payload.getJSONObject("account"))
                // The token is saved before it is used in memory, so a failed save leaves the user
                // signed out with an error.
                withContext(Dispatchers.IO) { vault.save(newToken) }
                token = newToken
                mutable.value = AuthState(account = account, restoring = false)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                mutable.value = mutable.value.copy(
                    busy = false,
                    error = failure.message ?: "Une erreur est survenue. Réessaie."
                )
            }
        }
    }

    fun signOut() {
        // Runs before the busy check, so the reset happens on every call.
        FacebookLink.reset()
        if (mutable.value.busy) return
        val current = token
        // The token and the state are cleared before any I/O, so the UI shows signed out at once.
        // The old token is kept only for the remote sign-out.
        token = null
        mutable.value = AuthState(restoring = false, busy = true)
        viewModelScope.launch {
            // A failure to clear the vault is shown as the error but does not stop the remote
            // sign-out.
            val error = withContext(Dispatchers.IO) { runCatching { vault.clear() }.exceptionOrNull() }
            mutable.value = mutable.value.copy(busy = false, error = error?.message)
            if (current != null) {
                try {
                    api.request("auth/signout", "POST", JSONObject(), current)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                    // L’invalidation distante est au mieux ; la session locale a déjà été supprimée.
                }
            }
        }
    }
}
