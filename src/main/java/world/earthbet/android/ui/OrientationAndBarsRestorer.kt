/*
 * Restores the activity's previous orientation and shows the system bars when the owning effect is
 * disposed, unless the activity is changing configuration.
 */
package world.earthbet.android.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class OrientationAndBarsRestorer(
    private val activity: Activity?,
    private val previousOrientation: Int,
    private val bars: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // During a configuration change nothing is restored.
        if (activity == null || activity.isChangingConfigurations) return
        activity.requestedOrientation = previousOrientation
        bars?.show(WindowInsetsCompat.Type.systemBars())
    }
}
