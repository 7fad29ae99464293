/*
 * Shows the staked-play preview screen: a brand header with the free/staked mode switch, a title
 * block, four requirement rows each tagged as coming, a waitlist button and a hint pointing back
 * to free play. After the first composition a coroutine waits 160 ms and then sets a flag. That
 * flag drives a 420 ms float animation that fades in and slides up everything below the header.
 * The caller owns the waitlist and busy state, and the screen only reports taps through onWaitlist
 * and onFree. ModeSwitch draws the two pills and reports which mode was tapped.
 */
package world.earthbet.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.outlined.GppGood
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun StakeModeScreen(waitlist: Boolean, busy: Boolean, onWaitlist: () -> Unit, onFree: () -> Unit) {
    // Kept so the waitlist tap can pass the current view to Haptics.soft.
    val view = LocalView.current
    // Starts false on each entry into composition, so the reveal replays whenever the screen is
    // shown again.
    var appeared by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition; if the screen leaves before 160
    // ms, the coroutine is cancelled and the flag stays false.
    LaunchedEffect(Unit) { delay(160); appeared = true }

    // Holds at 0 for the first 160 ms, then eases from 0 to 1 over 420 ms once appeared turns
    // true.
    val reveal by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(420, easing = FastOutSlowInEasing),
        label = "stake reveal"
    )

    // Center and radius are raw pixels, not dp, so the glow's place and size on screen change with
    // density; alpha fades from 0.20 to 0.04 and then to transparent at the edge.
    val glow = Brush.radialGradient(
        colors = listOf(stakeAccent.copy(alpha = 0.20f), stakeAccent.copy(alpha = 0.04f), Color.Transparent),
        center = Offset(1000f, 0f), radius = 1300f
    )

    // The solid EB.bg is drawn first and the translucent glow on top of it.
    Box(Modifier.fillMaxSize().background(EB.bg).background(glow), contentAlignment = Alignment.TopStart) {
        // The whole page scrolls, so the content can be taller than the screen.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Brand(modifier = Modifier.padding(horizontal = 20.dp)) {
                // The screen passes staked = true, and the lambda only acts when want is false, so
                // tapping "Mise" does nothing and tapping "Gratuit" calls onFree.
                ModeSwitch(staked = true) { want -> if (!want) onFree() }
            }

            // Reading reveal inside the layer block means the animation only updates alpha and
            // offset. For example, reveal 0.5 gives alpha 0.5 and a shift of 7 dp downward, and
            // reveal 1 leaves the content in place. The header above is outside this column and
            // never animates.
            Column(
                Modifier.graphicsLayer { alpha = reveal; translationY = (1f - reveal) * 14.dp.toPx() },
                verticalArrangement = Arrangement.spacedBy(28.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title block
                Column(
                    Modifier.padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Icon(Icons.Outlined.Lock, null, tint = stakeAccent, modifier = Modifier.size(34.dp))
                    // Only the trailing period takes the gold accent.
                    Text(buildAnnotatedString { append("Games Mise"); withStyle(SpanStyle(color = stakeAccent)) { append(".") } }, style = displayStyle(36))
                    Text(
                        "Les parties avec mise arrivent. Ce mode sera soumis à la réglementation de chaque pays : il ne s'ouvrira que là où la loi l'autorise, et pas encore aujourd'hui.",
                        style = bodyStyle(16), color = Color.White.copy(alpha = 0.75f),
                    )
                }

                // Requirement preview
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Inset 24 dp against the card's 20 dp, so the label lines up slightly inside
                    // the card edge.
                    Text("CE QU'IL FAUDRA", modifier = Modifier.padding(horizontal = 24.dp), style = bodyStyle(11, FontWeight.SemiBold), color = EB.secondary, letterSpacing = 1.3.sp)
                    Column(
                        Modifier.padding(horizontal = 20.dp).fillMaxWidth()
                            .clip(RoundedCornerShape(24.dp))
                            .background(EB.surface)
                            .border(1.dp, EB.hairline, RoundedCornerShape(24.dp))
                    ) {
                        Requirement(Icons.Outlined.VerifiedUser, "Avoir 18 ans ou plus")
                        // The 58 dp start inset keeps each divider clear of the icon column.
                        HorizontalDivider(color = EB.hairline, modifier = Modifier.padding(start = 58.dp))
                        Requirement(Icons.Outlined.Public, "Être dans un pays où c'est autorisé")
                        HorizontalDivider(color = EB.hairline, modifier = Modifier.padding(start = 58.dp))
                        Requirement(Icons.Outlined.GppGood, "Vérifier son identité")
                        HorizontalDivider(color = EB.hairline, modifier = Modifier.padding(start = 58.dp))
                        Requirement(Icons.Outlined.PanTool, "Limites, pauses et auto-exclusion disponibles")
                    }
                }

                // Waitlist CTA
                Row(
                    Modifier.padding(horizontal = 20.dp).fillMaxWidth()
                        .heightIn(min = 54.dp)
                        .clip(CircleShape)
                        .background(if (waitlist) EB.surfaceHigh else stakeAccent)
                        .pressable(enabled = !busy) { Haptics.soft(view); onWaitlist() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // Icon and text colors swap together with the background. Once waitlist is
                    // true, the check and the text show in white on EB.surfaceHigh; otherwise they
                    // show in EB.bg on the gold fill. The tap still calls onWaitlist in both
                    // states, so the caller decides what a second tap means.
                    Icon(if (waitlist) Icons.Filled.Check else Icons.Outlined.NotificationsNone, null, tint = if (waitlist) Color.White else EB.bg, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (waitlist) "Tu seras prévenu à l'ouverture" else "Me prévenir à l'ouverture",
                        style = bodyStyle(16, FontWeight.Bold), color = if (waitlist) Color.White else EB.bg,
                    )
                }

                // Icon padding of 3 dp nudges the arrow down to meet the first text line, since
                // the row aligns to the top.
                Row(Modifier.padding(horizontal = 24.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Icon(Icons.Filled.NorthEast, null, tint = EB.secondary, modifier = Modifier.size(14.dp).padding(top = 3.dp))
                    Text(
                        "Pour jouer maintenant, repasse sur « Gratuit » en haut. Le mode gratuit reste ouvert à tous, partout.",
                        style = bodyStyle(14), color = EB.secondary,
                    )
                }
            }
        }
    }
}

@Composable
private fun Requirement(icon: ImageVector, text: String) {
    // Reused by each entry in the requirement card; the icon tint always matches the staked
    // accent.
    Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Icon(icon, null, tint = stakeAccent, modifier = Modifier.size(24.dp))
        // The weight lets the label take all leftover width, which keeps "À venir" pinned to the
        // right edge even when the label wraps.
        Text(text, style = bodyStyle(15), color = Color.White.copy(alpha = 0.9f), modifier = Modifier.weight(1f))
        Text("À venir", style = bodyStyle(12, FontWeight.SemiBold), color = EB.tertiary)
    }
}

/** The staked mode's gold, apart from the free mode's coral. */
internal val stakeAccent = Color(0xFFE3B55B)

/** The "Gratuit" / "Mise" switch; the selected side is filled with its mode's accent. */
@Composable
fun ModeSwitch(staked: Boolean, onChange: (Boolean) -> Unit) {
    // The 3 dp inner padding inside the 36 dp row leaves pills 30 dp tall.
    Row(Modifier.height(36.dp).glass(CircleShape).padding(3.dp)) {
        // Gratuit is always drawn on the left and Mise on the right.
        listOf("Gratuit" to false, "Mise" to true).forEach { (label, mode) ->
            val on = mode == staked
            // Each pill's fill is set before pressable and the horizontal padding, so it covers
            // the full padded width. An unselected pill stays transparent. A selected Mise pill
            // uses stakeAccent and a selected Gratuit pill uses EB.games. Tapping calls onChange
            // even for the pill that is already selected, and wrapContentHeight centers the text
            // within the full height.
            Text(
                label,
                Modifier.fillMaxHeight().background(if (!on) Color.Transparent else if (mode) stakeAccent else EB.games, CircleShape)
                    .pressable { onChange(mode) }.padding(horizontal = 14.dp).wrapContentHeight(),
                color = if (on) EB.bg else EB.secondary, style = bodyStyle(13, FontWeight.SemiBold),
            )
        }
    }
}
