package world.earthbet.android.ui

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlinx.coroutines.delay
import world.earthbet.android.R

// Top-level composables for the match screens: the match header bar and the
// remaining-time countdown.

@Composable
fun MatchHeader(title: String, subtitle: String, onQuit: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        GlassCircleButton(Icons.Default.Close, "Quitter la partie", onQuit)
        // Panneau central : occupe la place restante entre le bouton et le globe.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(title, style = displayStyle(15))
            Text(subtitle, style = bodyStyle(12), color = EB.secondary)
        }
        Image(
            painterResource(R.drawable.globe_coral),
            contentDescription = null,
            modifier = Modifier.size(34.dp).alpha(0.9f),
        )
    }
}

// Secondes restantes, décomptées localement depuis la réception.
@Composable
fun matchRemaining(seconds: Double, received: Long): Int {
    // received must come from elapsedRealtime too, since that clock is monotonic and keeps
    // counting through deep sleep.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on received, so a new snapshot restarts the ticker. The loop stops when this leaves
    // composition.
    LaunchedEffect(received) {
        while (true) {
            now.longValue = SystemClock.elapsedRealtime()
            // A 200 ms tick keeps the displayed second at most 0.2 s late.
            delay(200)
        }
    }
    val elapsed = (now.longValue - received) / 1000.0
    // Rounds up, so a partial second still shows as 1 until it fully runs out. For example, 10.0 s
    // with 9.3 s elapsed gives 1, and once past the deadline it clamps to 0 rather than going
    // negative.
    return ceil((seconds - elapsed).coerceAtLeast(0.0)).toInt()
}
