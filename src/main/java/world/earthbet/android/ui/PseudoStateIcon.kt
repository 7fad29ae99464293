/*
 * Draws a small indicator for the pseudo check from one shared state: a tinted check mark for
 * "free", the theme's error-colored cancel mark for "problem", and a thin 16dp spinner for
 * "checking".
 */
package world.earthbet.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Status indicator for the pseudo availability check; the pair's first value is the status.
@Composable
internal fun PseudoStateIcon(pseudoState: MutableState<Pair<String, String>?>) {
    // Only the pair's first value is read; a null state or any other status string emits nothing,
    // so the slot stays empty.
    when (pseudoState.value?.first) {
        "free" ->
            Icon(Icons.Default.CheckCircle, null, Modifier.size(20.dp), tint = EB.bright)
        "problem" ->
            Icon(Icons.Default.Cancel, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
        "checking" ->
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = EB.secondary, strokeWidth = 2.dp)
        else -> {}
    }
}
