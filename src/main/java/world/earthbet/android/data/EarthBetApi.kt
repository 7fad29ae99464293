/*
 * Both public calls build their request in call, which appends the path to base and adds the
 * bearer header only when a token is given, then run it synchronously inside
 * withContext(Dispatchers.IO). request parses JSON both ways and throws on failure, while send
 * uploads JPEG bytes and only reports the status code.
 */
package world.earthbet.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Client REST du backend : JSON sur OkHttp, jeton porteur, et toute réponse hors 2xx
 * remontée en [ApiFailure]. Les appels passent d'eux-mêmes sur le dispatcher IO.
 */
class EarthBetApi {
    private val client = OkHttpClient()

    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            call(path, method, token, body?.toString()?.toRequestBody(JSON)).use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The error body is read as JSON when it parses; "error" wins over "message",
                    // an empty value counts as absent, failing both the generic text is used, and
                    // the flag marks a 401.
                    val reply = runCatching { JSONObject(text) }.getOrNull()
                    val message = reply?.optString("error")?.ifEmpty { null } ?: reply?.optString("message")?.ifEmpty { null }
                    throw ApiFailure(response.code == 401, message ?: "Une erreur est survenue. Réessaie.")
                }
                // A 2xx reply must carry a JSON object, or JSONObject throws here.
                JSONObject(text)
            }
        }

    /** Envoie des octets bruts (ou rien) et renvoie le code HTTP ; le corps de la réponse est ignoré. */
    suspend fun send(path: String, method: String, token: String, bytes: ByteArray? = null): Int =
        withContext(Dispatchers.IO) { call(path, method, token, bytes?.toRequestBody(JPEG)).use { it.code } }

    private fun call(path: String, method: String, token: String?, body: RequestBody?): Response {
        // OkHttp's method rejects a body on GET and a missing body on POST, PUT and PATCH, so
        // callers pick body and method together.
        val request = Request.Builder().url(base + path).method(method, body)
        if (token != null) request.header("Authorization", "Bearer $token")
        return client.newCall(request.build()).execute()
    }

    /**
     * base is recomputed on every access, so setting the system property takes effect on the next
     * request.
     */
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val JPEG = "image/jpeg".toMediaType()

        /** One base for REST, avatars and the WebSocket: the system property `earthbet.api` when set. */
        val base: String get() = System.getProperty("earthbet.api") ?: "https://api.wagerhub.example/"
    }
}
