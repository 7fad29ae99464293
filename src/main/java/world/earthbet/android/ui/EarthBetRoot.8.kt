package world.earthbet.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

// Draws a radial backdrop, a top row with the back button, a centred emblem,
// and a title with a caption.
@Composable
fun UniverseScreen(world: World, onBack: () -> Unit) {
    Box(
        Modifier.fillMaxSize().drawBehind {
            // Centred at the middle of the top edge, the accent fades from 28% alpha to
            // transparent over 420dp, so only the upper area is tinted.
            drawRect(
                Brush.radialGradient(
                    colors = listOf(world.accent.copy(alpha = .28f), Color.Transparent),
                    center = Offset(size.width / 2, 0f),
                    radius = 420.dp.toPx(),
                ),
            )
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                BackToHubButton(onBack = onBack)
            }

            // Leftover height is shared 1:2 with the spacer below, so the emblem block sits a
            // third of the way down the free space; with 300dp free, 100dp go above and 200dp
            // below.
            Spacer(Modifier.weight(1f))

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Drawn first, this blurred, dimmed copy lies under the sharp icon as a glow.
                    // Unbounded lets the blur spread past the 50dp bounds instead of being
                    // clipped.
                    Icon(
                        world.icon,
                        null,
                        Modifier.size(50.dp).blur(18.dp, BlurredEdgeTreatment.Unbounded).alpha(.55f),
                        world.accent,
                    )
                    Icon(world.icon, null, Modifier.size(50.dp), world.accent)
                }
                Text(
                    buildAnnotatedString {
                        append(world.title)
                        // Only the trailing dot takes the accent colour; the title stays white.
                        withStyle(SpanStyle(color = world.accent)) { append(".") }
                    },
                    color = Color.White,
                    style = displayStyle(40),
                )
                Text(
                    "Cet univers aura sa propre app.",
                    color = EB.secondary,
                    style = bodyStyle(15),
                )
            }

            Spacer(Modifier.weight(2f))
        }
    }
}
