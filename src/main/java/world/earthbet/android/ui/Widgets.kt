package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Widgets shared by the screens: glass buttons and cards, grouped lists, chips, search and sheets.

/** A frosted pill or card: a translucent white fill over an opaque dark base, with a hairline border, clipped to [shape]. */
fun Modifier.glass(shape: Shape): Modifier =
    clip(shape).background(EB.surface, shape).background(Color.White.copy(alpha = 0.10f), shape).border(1.dp, Color.White.copy(alpha = 0.16f), shape)

/** A 40 dp round glass button; [description] names it for accessibility. */
@Composable
fun GlassCircleButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).glass(CircleShape).pressable(onClick = onClick).semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
    }
}

/** A grouped card of rows on the surface colour, 20 dp in from the screen edges. */
@Composable
fun GroupCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.padding(horizontal = 20.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(EB.surface)
            .border(1.dp, EB.hairline, RoundedCornerShape(22.dp)),
        content = content,
    )
}

/** A hairline between rows, indented from the start by [inset]. */
@Composable
fun IosDivider(inset: Dp = 68.dp) {
    Box(Modifier.padding(start = inset).fillMaxWidth().height(1.dp).background(EB.hairline))
}

/** A small upper-case heading above a group, 24 dp in from the start. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(), modifier.padding(horizontal = 24.dp), color = EB.secondary,
        style = bodyStyle(12, FontWeight.SemiBold), letterSpacing = 1.2.sp,
    )
}

/** A capsule of equal segments; the selected one is filled with the games accent. */
@Composable
fun SegmentedCapsule(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().height(40.dp).glass(CircleShape).padding(3.dp)) {
        options.forEachIndexed { i, label ->
            Text(
                label,
                Modifier.weight(1f).fillMaxWidth().height(34.dp)
                    .background(if (i == selected) EB.games else Color.Transparent, CircleShape)
                    .pressable { onSelect(i) }.wrapContentHeight(),
                color = if (i == selected) EB.bg else EB.secondary,
                style = bodyStyle(14, FontWeight.SemiBold), textAlign = TextAlign.Center, maxLines = 1,
            )
        }
    }
}

/** A glass search field with a magnifier and a placeholder while empty. */
@Composable
fun GlassSearchBar(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    Row(
        Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(44.dp).glass(RoundedCornerShape(14.dp)).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = EB.secondary)
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) Text(placeholder, color = EB.tertiary, style = bodyStyle(15))
            BasicTextField(
                value, onValueChange, Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
                singleLine = true, textStyle = bodyStyle(15).copy(color = Color.White), cursorBrush = SolidColor(EB.games),
            )
        }
    }
}

/** A filter chip with its count; [fav] adds a star. */
@Composable
fun IosChip(label: String, selected: Boolean, count: Int, fav: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.height(34.dp).background(if (selected) EB.games else EB.surfaceHigh, CircleShape)
            .pressable(onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val tone = if (selected) EB.bg else Color.White
        if (fav) Icon(Icons.Filled.Star, null, Modifier.size(14.dp), tint = tone)
        Text(label, color = tone, style = bodyStyle(14, FontWeight.SemiBold))
        Text("$count", color = tone.copy(alpha = 0.7f), style = bodyStyle(13))
    }
}

/** A bottom sheet of choices with a title, a message and "Annuler"; a choice dismisses the sheet, then acts. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionSheet(title: String, message: String, actions: List<SheetAction>, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = EB.bg) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 16.dp).navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, style = displayStyle(20), color = Color.White, textAlign = TextAlign.Center)
            if (message.isNotEmpty()) Text(message, style = bodyStyle(14), color = EB.secondary, textAlign = TextAlign.Center)
            actions.forEach { a ->
                Text(
                    a.title,
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).glass(CircleShape)
                        .pressable { onDismiss(); a.action() }.wrapContentHeight(),
                    color = if (a.destructive) EB.danger else Color.White,
                    style = bodyStyle(16, FontWeight.SemiBold), textAlign = TextAlign.Center,
                )
            }
            Text(
                "Annuler", Modifier.fillMaxWidth().heightIn(min = 44.dp).pressable(onClick = onDismiss).wrapContentHeight(),
                color = EB.secondary, style = bodyStyle(15, FontWeight.Medium), textAlign = TextAlign.Center,
            )
        }
    }
}
