/*
 * Uploads JPEG bytes as the account photo and reports failures in photoError, using a fixed
 * message when the exception has none.
 */
package world.earthbet.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import world.earthbet.android.data.AuthViewModel

internal suspend fun uploadPhotoCoroutine(
    auth: AuthViewModel,
    jpeg: ByteArray,
    photoError: MutableState<String?>,
    uploading: MutableState<Boolean>
) {
    try {
        auth.uploadPhoto(jpeg)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        photoError.value = e.message ?: "Photo non enregistrée."
    } finally {
        // Runs after success, failure or cancellation, so the uploading flag is cleared in each
        // case.
        uploading.value = false
    }
}
