package world.earthbet.android.ui

import androidx.compose.runtime.MutableState
import world.earthbet.android.data.AuthViewModel

internal suspend fun removePhotoCoroutine(auth: AuthViewModel, photoError: MutableState<String?>) {
    try {
        auth.removePhoto()
    } catch (e: Exception) {
        // e.message may be null, and no fallback text is supplied here.
        photoError.value = e.message
    }
}
