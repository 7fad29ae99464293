package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Circular avatar: shows the name's initial, covered by the avatar image when one is available.
@Composable
fun NeutralAvatar(name: String, size: Dp = 38.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Color.White.copy(alpha = .10f))
            .border(1.dp, Color.White.copy(alpha = .16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Glyph size is 40% of the diameter, truncated to whole units: the default 38 dp gives 15.
        // An empty name renders no letter.
        Text(name.take(1).uppercase(), style = bodyStyle((size.value * 0.40f).toInt(), FontWeight.SemiBold), color = Color.White.copy(alpha = .92f))
        // A null request leaves only the initial.
        LocalAvatarRequest.current(name)?.let {
            // Drawn after the initial so it covers it once loaded; until then the initial shows
            // through.
            AsyncImage(
                model = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
