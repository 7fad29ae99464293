package world.earthbet.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import world.earthbet.android.R

// This file shows the top-level declarations of the earthbet root UI: the list of worlds,
// the brand header row, and a headline title whose last character is accented.
private val worlds: List<World> = listOf(
    World("seismic", "Seismic", "Le monde en direct", R.drawable.seismic_rings, IosSymbols.ecg, EB.bright, null),
    World("games", "Games", "Joue entre amis", R.drawable.bg_games, Icons.Filled.SportsEsports, EB.games, null),
    World("sports", "Sports", "Paris et direct", R.drawable.bg_sports, IosSymbols.court, Color(0xFF4C8DFF), null),
    World("casino", "Casino", "Slots, tables, live", R.drawable.bg_casino, IosSymbols.spade, Color(0xFFE3B55B), null),
    World("predict", "Predict", "Prédis ce qui va arriver", R.drawable.bg_predict, IosSymbols.uptrend, Color(0xFF9A8BFF), null)
)

/**
 * games only swaps the globe drawable for the coral one.
 */
@Composable
fun Brand(modifier: Modifier = Modifier, games: Boolean = false, trailing: @Composable () -> Unit = {}) {
    Row(modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The globe has a null description because the wordmark beside it carries the label.
        Image(painterResource(if (games) R.drawable.globe_coral else R.drawable.globe), null, Modifier.size(32.dp))
        Spacer(Modifier.width(10.dp))
        // The 118.55dp wordmark is 36dp wider than this 82.55dp slot. requiredSize ignores the
        // Box's width limit, so the image spills past the slot while only 82.55dp counts in the
        // row layout.
        Box(Modifier.width(82.55.dp).height(48.dp), contentAlignment = Alignment.TopStart) {
            Image(
                painterResource(R.drawable.wordmark), "EARTHBET",
                Modifier.requiredSize(118.55.dp, 48.dp).offset(x = (-2).dp)
            )
        }
        // The weighted spacer takes all leftover width, pushing trailing to the far end.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

@Composable
fun DottedTitle(title: String, modifier: Modifier = Modifier, large: Boolean = false, accent: Color = EB.bright) {
    // The accent applies only to the appended dot, so "Seismic" renders as "Seismic." with just
    // the period in the accent color.
    val anno = buildAnnotatedString { append(title); withStyle(SpanStyle(accent)) { append(".") } }
    Text(anno, modifier, style = if (large) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineMedium)
}
