/*
 * Supplies shared Compose pieces for the games screens: headings, shelf titles, badges, avatars,
 * empty states, a search field, per-game glyphs and drawn playing cards, all styled from the EB
 * palette and the displayStyle and bodyStyle helpers. Three static composition locals let an
 * ancestor provide tab-bar padding, an avatar image-request factory and the current user's pseudo,
 * and Avatar reads the last two each time it composes. GameGlyph draws its own artwork for a few
 * ids and falls back to gameIcon for the rest. PlayingCard stacks gradient layers, a face chosen
 * from its value and tint, CardCorner marks and JokerGlobe art.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.outlined.Abc
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flare
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Hive
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import world.earthbet.android.R

/**
 * Defaults to zero, so screens composed without a provider get no extra tab-bar inset; because it
 * is static, changing the provided value recomposes the whole provided subtree rather than only
 * its readers.
 */
val LocalTabBarPadding = staticCompositionLocalOf { 0.dp }
/**
 * The default factory returns null for every name, so Avatar shows only the coloured initial until
 * an ancestor provides a factory that builds a Coil request.
 */
val LocalAvatarRequest = staticCompositionLocalOf<(String) -> ImageRequest?> { { null } }
/**
 * Empty by default, and Avatar also requires a non-empty name, so without a provider no avatar is
 * treated as the current user's.
 */
val LocalMyPseudo = staticCompositionLocalOf { "" }

@Composable
fun GlassIcon(icon: ImageVector, label: String, action: () -> Unit) {
    GlassCircleButton(icon, label, action)
}

@Composable
fun GamesHeading(title: String, subtitle: String, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.Bottom) {
        Column(Modifier.weight(1f)) {
            Text(
                buildAnnotatedString {
                    append(title)
                    // The span style is pushed only around the dot, so the title keeps the display
                    // style's colour and only the trailing period takes the games accent.
                    pushStyle(SpanStyle(color = EB.games))
                    append(".")
                    pop()
                },
                style = displayStyle(38),
            )
            Text(subtitle, color = EB.secondary, style = bodyStyle(15), modifier = Modifier.padding(top = 6.dp))
        }
        // Trailing content comes after the weighted column, so it is pushed to the right edge and
        // bottom-aligned with the subtitle.
        trailing()
    }
}

@Composable
fun ShelfTitle(title: String, display: Boolean = false, action: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        // The display variant repeats GamesHeading's accent-dot title at a smaller size and is
        // held to one line; the plain variant is a bold body title that may wrap.
        if (display) {
            Text(
                buildAnnotatedString {
                    append(title)
                    pushStyle(SpanStyle(color = EB.games))
                    append(".")
                    pop()
                },
                style = displayStyle(24),
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        } else {
            Text(title, style = bodyStyle(20, FontWeight.Bold), modifier = Modifier.weight(1f))
        }
        // The see-all link is composed only when a callback is given; its 36 dp minimum height
        // makes the press area taller than the text.
        if (action != null) {
            Row(
                Modifier.heightIn(min = 36.dp).pressable { action() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text("Tout voir", color = EB.games, style = bodyStyle(14, FontWeight.SemiBold))
                Icon(Icons.Default.ChevronRight, null, tint = EB.games, modifier = Modifier.size(15.dp))
            }
        }
    }
}

@Composable
fun BadgeLabel(text: String) {
    // The background is applied before the padding, so the tinted capsule also covers the padding
    // around the uppercased text.
    Text(
        text.uppercase(),
        color = EB.games,
        letterSpacing = 0.8.sp,
        style = bodyStyle(9, FontWeight.SemiBold),
        modifier = Modifier
            .background(EB.games.copy(alpha = 0.14f), CircleShape)
            .padding(horizontal = 7.dp, vertical = 3.dp),
    )
}

@Composable
fun Segments(options: List<String>, selected: Int, action: (Int) -> Unit) {
    SegmentedCapsule(options, selected, action)
}

@Composable
fun Avatar(name: String, size: Dp = 44.dp, online: Boolean = false) {
    Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
        // For the current user the neutral avatar replaces the coloured one entirely, but the
        // online dot below is still drawn in both cases.
        if (name == LocalMyPseudo.current && name.isNotEmpty()) {
            NeutralAvatar(name, size)
        } else {
            val colors = listOf(EB.games, EB.bright, Color(0xFF9A8BFF), Color(0xFF4C8DFF), Color(0xFFE3B55B))
            // Stable colour per name, picked from the sum of its characters
            val hash = name.sumOf { it.code }
            // For example, "Al" sums to 65 + 108 = 173, and 173 % 5 = 3 picks the blue entry; an
            // empty name sums to 0 and gets the first colour.
            val base = colors[hash % colors.size]
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(base.copy(alpha = 0.42f), base.copy(alpha = 0.14f))))
                    .border(1.dp, base.copy(alpha = 0.55f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The initial is 40% of the avatar size, so the default 44 dp gives 17.6,
                // truncated to 17; it stays as the fallback underneath the image.
                Text(name.take(1).uppercase(), color = Color.White, style = bodyStyle((size.value * 0.4f).toInt(), FontWeight.Bold))
                // The image is composed after the initial, so once loaded it covers the letter
                // inside the same circular clip.
                LocalAvatarRequest.current(name)?.let { request ->
                    AsyncImage(
                        request,
                        null,
                        Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // The dot is 28% of the avatar size at the bottom-right, and its border in the background
        // colour separates it from the avatar's edge.
        if (online) Box(
            Modifier
                .align(Alignment.BottomEnd)
                .size(size * 0.28f)
                .background(EB.bright, CircleShape)
                .border(2.dp, EB.bg, CircleShape),
        )
    }
}

@Composable
fun EmptyMessage(icon: ImageVector, title: String, description: String) {
    // The description is centre-aligned as well, so wrapped lines stay centred under the icon and
    // title with 8 dp gaps.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, tint = EB.games, modifier = Modifier.size(32.dp))
        Text(title, style = bodyStyle(17, FontWeight.SemiBold))
        Text(description, color = EB.secondary, style = bodyStyle(14), textAlign = TextAlign.Center)
    }
}

@Composable
fun SearchInput(value: String, label: String, onValue: (String) -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the full width and 20 dp inset, so anything it adds
    // acts outside them; both focus states share one container colour and hide the indicator line,
    // so only the cursor shows the accent.
    TextField(
        value,
        onValue,
        modifier.fillMaxWidth().padding(horizontal = 20.dp),
        placeholder = { Text(label, style = bodyStyle(15)) },
        leadingIcon = { Icon(Icons.Default.Search, null, tint = EB.secondary) },
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = EB.surface,
            unfocusedContainerColor = EB.surface,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            cursorColor = EB.games,
        ),
    )
}

/**
 * Any id not listed, including those GameGlyph draws itself, falls back to the generic controller
 * icon.
 */
fun gameIcon(id: String): ImageVector = when (id) {
    "jackpot" -> Icons.Outlined.Hive
    "monopobet" -> Icons.Outlined.Apartment
    "motbet" -> Icons.Outlined.TextFields
    "tremor" -> IosSymbols.ecg
    "belotebet" -> Icons.Outlined.FavoriteBorder
    "mine" -> Icons.Outlined.Flare
    "viral" -> Icons.Outlined.Campaign
    "snakebet" -> Icons.Outlined.Gesture
    "ludobet" -> Icons.Outlined.Casino
    "damebet" -> Icons.Outlined.GridView
    "chessbet" -> Icons.Outlined.WorkspacePremium
    "categobet" -> Icons.Outlined.Abc
    "dessinbet" -> Icons.Outlined.Draw
    else -> Icons.Outlined.SportsEsports
}

@Composable
fun GameGlyph(id: String, size: Dp = 46.dp) {
    // The corner radius scales with size: the default 46 dp gives 13.8 dp corners.
    val shape = RoundedCornerShape(size * 0.3f)
    Box(
        Modifier
            .size(size)
            .clip(shape)
            .background(Brush.linearGradient(listOf(EB.games.copy(alpha = 0.14f), EB.surface)))
            .border(1.dp, Brush.linearGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.07f))), shape),
        contentAlignment = Alignment.Center,
    ) {
        // Three ids get drawn artwork; every other id shows its gameIcon at 48% of the glyph size.
        when (id) {
            "unobet" -> {
                // Two cards are fanned 21 degrees either way and shifted 21% of the glyph
                // sideways, so at 46 dp each card is 18.4 dp wide and moved about 9.7 dp.
                PlayingCard("7", cardColors[1], size * 0.4f, Modifier.offset(x = -(size * 0.21f), y = size * 0.07f).rotate(-21f))
                PlayingCard("+2", cardColors[0], size * 0.4f, Modifier.offset(x = size * 0.21f, y = size * 0.07f).rotate(21f))
                // Composed last, the centred joker card, which has no tint and an empty value, is
                // drawn over the two fanned cards.
                PlayingCard("", null, size * 0.4f, Modifier.offset(y = size * 0.08f))
            }
            "intrubet" -> {
                // This tint is not in cardColors, so PlayingCard uses the background colour for
                // the dark end of its gradient.
                PlayingCard("?", Color(0xFFAB5267), size * 0.43f, Modifier.offset(x = -(size * 0.12f)).rotate(-13f))
                // The secret card shows the coral globe with no corner marks, is tilted the other
                // way and is drawn over the question-mark card.
                PlayingCard("", null, size * 0.43f, Modifier.offset(x = size * 0.12f, y = size * 0.05f).rotate(9f), secret = true)
            }
            "quizbet" -> Column(
                Modifier.padding(size * 0.15f),
                verticalArrangement = Arrangement.spacedBy(size * 0.04f),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("?", color = EB.games, fontSize = (size.value * 0.28).sp, fontWeight = FontWeight.Black)
                    Column(
                        Modifier.padding(start = size * 0.08f),
                        verticalArrangement = Arrangement.spacedBy(size * 0.04f),
                    ) {
                        Box(Modifier.width(size * 0.36f).height(size * 0.045f).background(Color.White.copy(alpha = 0.85f), CircleShape))
                        Box(Modifier.width(size * 0.24f).height(size * 0.045f).background(Color.White.copy(alpha = 0.45f), CircleShape))
                    }
                }
                // Four answer rows are drawn, and only the second one (index 1) gets the bright
                // fill and border as the chosen answer.
                repeat(4) { index ->
                    val highlight = index == 1
                    val color = if (highlight) EB.bright else Color.White
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(size * 0.115f)
                            .background(color.copy(alpha = if (highlight) 0.16f else 0.06f), CircleShape)
                            .border(0.6.dp, if (highlight) EB.bright.copy(alpha = 0.8f) else EB.hairline, CircleShape)
                            .padding(horizontal = size * 0.035f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(size * 0.075f).background(if (highlight) EB.bright else Color.White.copy(alpha = 0.3f), CircleShape))
                        Spacer(Modifier.width(size * 0.04f))
                        Box(Modifier.weight(1f).height(size * 0.035f).background(if (highlight) EB.bright else Color.White.copy(alpha = 0.3f), CircleShape))
                    }
                }
            }
            else -> Icon(gameIcon(id), null, tint = EB.games, modifier = Modifier.size(size * 0.48f))
        }
    }
}

@Composable
fun PlayingCard(value: String, tint: Color?, width: Dp, modifier: Modifier = Modifier, secret: Boolean = false, dimmed: Boolean = false) {
    val cardColor = tint
    // Darker shade of the card colour for the bottom of the gradient
    val deep = when (cardColors.indexOf(cardColor)) {
        0 -> Color(0xFFA8371F)
        1 -> Color(0xFF0F6B57)
        2 -> Color(0xFF3F2FB0)
        3 -> Color(0xFF94621A)
        else -> EB.bg
    }
    val shape = RoundedCornerShape(width * 0.13f)
    // Cards are 1.5 times as tall as they are wide, with corners at 13% of the width; a null tint
    // starts the gradient from a fixed dark grey.
    Box(modifier.size(width, width * 1.5f).clip(shape).background(Brush.linearGradient(listOf(cardColor ?: Color(0xFF262C2A), deep))).border(0.8.dp, Color.White.copy(alpha = 0.22f), shape), contentAlignment = Alignment.Center) {
        // The inner frame is inset by 7% of the width; a secret card outlines it in the games
        // accent instead of white.
        Box(Modifier.fillMaxSize().padding(width * 0.07f).border(0.8.dp, (if (secret) EB.games else Color.White).copy(alpha = 0.32f), RoundedCornerShape(width * 0.09f)))
        // A translucent white sheen covers the whole card and is drawn before the face, so the
        // symbol is not washed out.
        Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color.White.copy(alpha = 0.24f), Color.Transparent))))
        if (secret) {
            Image(painterResource(R.drawable.globe_coral), null, Modifier.size(width * 0.46f))
        } else if (cardColor == null && (value.isEmpty() || value == "+4")) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(width * 0.045f)) {
                // The globe shrinks from 64% to 50% of the width when the "+4" text has to fit
                // beneath it.
                JokerGlobe(if (value == "+4") width * 0.5f else width * 0.64f)
                if (value == "+4") Text(value, style = displayStyle((width.value * 0.3f).toInt()))
            }
        } else if (value == "Passe") {
            Icon(Icons.Default.Block, null, modifier = Modifier.size(width * 0.4f))
        } else if (value == "Inverse") {
            Icon(Icons.Default.Sync, null, modifier = Modifier.size(width * 0.38f))
        } else {
            // Multi-character values use 36% of the width and single ones 50%, so a 40 dp card
            // draws "7" at 20 and "+2" at 14; 6 and 9 are underlined so they stay distinct upside
            // down.
            Text(value, style = displayStyle((width.value * if (value.length > 1) 0.36f else 0.5f).toInt()), textDecoration = if (value == "6" || value == "9") TextDecoration.Underline else null)
        }
        if (!secret) {
            CardCorner(value, width, Modifier.align(Alignment.TopStart).padding(width * 0.11f))
            // The bottom corner is the top one turned 180 degrees, as on printed cards; secret
            // cards get neither corner.
            CardCorner(value, width, Modifier.align(Alignment.BottomEnd).padding(width * 0.11f).rotate(180f))
        }
        // The dimming veil is composed last, so it darkens the face and the corners alike.
        if (dimmed) Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f)))
    }
}

@Composable
private fun CardCorner(value: String, width: Dp, modifier: Modifier) {
    // Action values get icons and the blank joker a small globe; other values, "+4" included,
    // print as text at 17% of the width but at least 5, so an 18.4 dp card gives 3.1, truncated to
    // 3 and raised to 5.
    when (value) {
        "Inverse" -> Icon(Icons.Default.Sync, null, modifier = modifier.size(width * 0.17f))
        "" -> JokerGlobe(width * 0.19f, modifier)
        "Passe" -> Icon(Icons.Default.Block, null, modifier = modifier.size(width * 0.17f))
        else -> Text(value, style = bodyStyle((width.value * 0.17f).toInt().coerceAtLeast(5), FontWeight.ExtraBold), modifier = modifier)
    }
}

@Composable
private fun JokerGlobe(size: Dp, modifier: Modifier = Modifier) {
    Box(modifier.size(size), contentAlignment = Alignment.TopStart) {
        // The offscreen layer makes the blend modes below act only on the disc's own pixels, not
        // on whatever lies behind the card.
        Image(painterResource(R.drawable.globe_disc), null, modifier = Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
            drawContent()
            // SrcIn keeps the disc's shape but replaces its colour with a sweep through four card
            // colours, ending on the first so the ring has no seam.
            drawRect(Brush.sweepGradient(listOf(cardColors[1], cardColors[2], cardColors[0], cardColors[3], cardColors[1])), blendMode = BlendMode.SrcIn)
            // SrcAtop adds a highlight centred 32% across and 26% down, fading to a dark rim, only
            // where the recoloured disc is opaque.
            drawRect(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.30f), Color.Transparent, Color.Black.copy(alpha = 0.22f)), center = Offset(this.size.width * 0.32f, this.size.height * 0.26f), radius = this.size.width * 0.85f), blendMode = BlendMode.SrcAtop)
        })
        // The land layer is drawn on top at 88% opacity, outside the blended layer, so it keeps
        // its own colours.
        Image(painterResource(R.drawable.globe_land), null, Modifier.fillMaxSize(), alpha = 0.88f)
    }
}
