package world.earthbet.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

// Lays out the header, title, world cards and footer in a column, switching to a
// scrollable layout with fixed card heights when the screen is short or the font scale is large.
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
fun HubScreen(
    pseudo: String,
    animateIn: Boolean = false,
    revealed: Boolean = true,
    onAccount: () -> Unit,
    onWorld: (String) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Scales below 1 are raised to 1, so the fixed card heights in the scrolling layout never
        // shrink below their base values.
        val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        // The weighted layout is used only with at least 660dp of height and a font scale of at
        // most 1.2. Otherwise text could outgrow its card, so the scrolling layout is used.
        val fits = maxHeight >= 660.dp && fontScale <= 1.2f
        if (fits) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 12.dp),
            ) {
                HubHeader(revealed, animateIn, onAccount, pseudo)
                Spacer(Modifier.height(24.dp))
                HubTitle(revealed, animateIn, pseudo)
                Spacer(Modifier.height(18.dp))
                // The weights 1.25 + 1.25 + 1 + 0.75 add up to 4.25. After the three 12dp gaps,
                // each top card gets 1.25/4.25, about 29%, of the remaining height.
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // worlds must hold at least five entries, or the index lookups here throw.
                    WorldCard(
                        worlds[0],
                        cascadeIn(Modifier.weight(1.25f).fillMaxWidth(), 0, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                    WorldCard(
                        worlds[1],
                        cascadeIn(Modifier.weight(1.25f).fillMaxWidth(), 1, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                    // The row takes one weighted share of the height. fillMaxHeight on its cards
                    // makes both match that share.
                    Row(
                        Modifier.weight(1f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        WorldCard(
                            worlds[2],
                            cascadeIn(Modifier.weight(1f).fillMaxHeight(), 2, revealed, animateIn),
                            compact = true,
                            onWorld,
                        )
                        WorldCard(
                            worlds[3],
                            cascadeIn(Modifier.weight(1f).fillMaxHeight(), 3, revealed, animateIn),
                            compact = true,
                            onWorld,
                        )
                    }
                    WorldCard(
                        worlds[4],
                        cascadeIn(Modifier.weight(0.75f).fillMaxWidth(), 4, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                }
                Spacer(Modifier.height(16.dp))
                HubFooter(revealed, animateIn)
            }
        } else {
            // verticalScroll measures its content with unbounded height, so weights cannot share
            // it out here. Each card gets a fixed height scaled by the font instead.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 16.dp),
            ) {
                HubHeader(revealed, animateIn, onAccount, pseudo)
                Spacer(Modifier.height(30.dp))
                HubTitle(revealed, animateIn, pseudo)
                Spacer(Modifier.height(22.dp))
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // For example, at font scale 1.5 this card is 150 × 1.5 = 225dp tall.
                    WorldCard(
                        worlds[0],
                        cascadeIn(Modifier.fillMaxWidth().height((150 * fontScale).dp), 0, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                    WorldCard(
                        worlds[1],
                        cascadeIn(Modifier.fillMaxWidth().height((150 * fontScale).dp), 1, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                    // weight(1f) on both cards splits the row width evenly, minus the 12dp gap
                    // between them.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        WorldCard(
                            worlds[2],
                            cascadeIn(Modifier.weight(1f).height((124 * fontScale).dp), 2, revealed, animateIn),
                            compact = true,
                            onWorld,
                        )
                        WorldCard(
                            worlds[3],
                            cascadeIn(Modifier.weight(1f).height((124 * fontScale).dp), 3, revealed, animateIn),
                            compact = true,
                            onWorld,
                        )
                    }
                    WorldCard(
                        worlds[4],
                        cascadeIn(Modifier.fillMaxWidth().height((90 * fontScale).dp), 4, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                }
                Spacer(Modifier.height(22.dp))
                HubFooter(revealed, animateIn)
            }
        }
    }
}
