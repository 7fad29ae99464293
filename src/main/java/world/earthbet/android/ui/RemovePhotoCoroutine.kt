/*
 * Removes the account photo and shows any failure in photoError, using a fixed message when the
 * exception has none.
 */
package world.earthbet.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import world.earthbet.android.data.AuthViewModel

internal suspend fun removePhotoCoroutine(auth: AuthViewModel, photoError: MutableState<String?>) {
    try {
        auth.removePhoto()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the scope stops the coroutine instead of reporting an error.
        throw e
    } catch (e: Exception) {
        photoError.value = e.message ?: "Photo non supprimée."
    }
}
