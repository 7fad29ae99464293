package world.earthbet.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.rememberGraphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one world tile with its artwork, gradient, icon and label, in a compact or a full-width layout.
@Composable
fun WorldCard(world: World, modifier: Modifier, compact: Boolean, onWorld: (String) -> Unit) {
    // The clip and the border share one shape so that their rounded corners line up.
    val shape = RoundedCornerShape(28.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(EB.surface)
            .border(1.dp, Brush.linearGradient(listOf(Color.White.copy(0.24f), Color.White.copy(0.05f), Color.White.copy(0.10f))), shape)
            .pressable(haptic = true) { onWorld(world.id) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Per-world zoom of the artwork. Whatever grows past the card is cut off by the clip on
        // the outer Box, and any other id stays at 1.
        val artworkScale = when (world.id) {
            "games" -> 1.15f
            "predict" -> 1.20f
            "seismic" -> 1.45f
            else -> 1f
        }
        Image(
            painter = painterResource(world.artwork),
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    // The "games" artwork is mirrored horizontally.
                    scaleX = if (world.id == "games") -artworkScale else artworkScale
                    scaleY = artworkScale
                    // For "games", a pivot of s/(1+s) keeps the mirrored image spanning 0..s of
                    // the width, the same span as the unmirrored cards pivoted at 0. So every card
                    // overflows only on its right edge. With s = 1.15 the pivot is about 0.535:
                    // the left edge maps to 1.15 and the right edge maps to 0.
                    transformOrigin = TransformOrigin(
                        if (world.id == "games") artworkScale.toFloat() / (1f + artworkScale.toFloat()) else 0f,
                        0.5f,
                    )
                },
            contentScale = ContentScale.Crop,
        )
        // The scrim darkens the side where the text sits: the bottom in compact mode, where
        // SpaceBetween puts the label, and the left in full-width mode, where the row is anchored.
        Box(
            Modifier.matchParentSize().background(
                if (compact) Brush.verticalGradient(listOf(Color.Black.copy(0.10f), EB.bg.copy(0.97f)))
                else Brush.horizontalGradient(listOf(EB.bg.copy(0.97f), EB.bg.copy(0.78f), Color.Black.copy(0.15f)))
            )
        )
        if (compact) {
            Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Icon(world.icon, null, Modifier.size(24.dp), tint = Color.White.copy(0.92f))
                WorldLabel(world, compact = true)
            }
        } else {
            Row(Modifier.align(Alignment.CenterStart).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The fixed 34dp slot is wider than the 28dp icon.
                Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                    Icon(world.icon, null, Modifier.size(28.dp), tint = Color.White.copy(0.92f))
                }
                WorldLabel(world, compact = false)
            }
        }
    }
}

@Composable
private fun WorldLabel(world: World, compact: Boolean) {
    Column {
        Text(world.name, color = Color.White, fontFamily = FontFamily.Monospace, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        // Compact cards allow the subtitle two lines; full-width cards keep it to one.
        Text(world.sub.uppercase(), color = Color.White.copy(0.56f), fontFamily = FontFamily.Monospace, fontSize = 11.sp, lineHeight = 15.sp, maxLines = if (compact) 2 else 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun MetricCard(label: String, value: String, color: Color, icon: ImageVector) {
    Card(colors = CardDefaults.cardColors(EB.card), shape = RoundedCornerShape(22.dp), modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).background(color.copy(0.13f), CircleShape), contentAlignment = Alignment.Center) { Icon(icon, null, tint = color, modifier = Modifier.size(17.dp)) }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(value, color = EB.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(label, color = EB.muted, fontFamily = FontFamily.Monospace, fontSize = 9.sp, letterSpacing = 1.sp)
            }
        }
    }
}

@Composable
private fun AssetChip(asset: String) {
    // A layer is remembered per chip and passed to both layerBackdrop and glassPlate.
    val graphicsLayer = rememberGraphicsLayer()
    val backdrop = layerBackdrop(graphicsLayer) { drawContent() }
    // A 999dp radius is larger than half the chip's height, so the corners clamp and the chip
    // renders as a pill.
    Row(Modifier.fillMaxWidth().glassPlate(graphicsLayer, backdrop, RoundedCornerShape(999.dp)).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(EB.sea, CircleShape))
        Spacer(Modifier.width(8.dp))
        // The weight takes the free width, pushing LiveDot to the far end.
        Text(asset.uppercase(), modifier = Modifier.weight(1f), color = EB.sea.copy(0.86f), fontFamily = FontFamily.Monospace, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        LiveDot(EB.sea)
    }
}

@Composable private fun SectionLabel(text: String, color: Color) { Text(text, color = color, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Black, fontSize = 10.sp, letterSpacing = 2.3.sp) }

@Composable private fun Rule(color: Color) { Box(Modifier.fillMaxWidth().height(1.dp).background(Brush.verticalGradient(listOf(color.copy(0.30f), Color.Transparent)))) }
