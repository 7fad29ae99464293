package world.earthbet.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.max
import androidx.compose.ui.text.ExperimentalTextApi
import world.earthbet.android.R

// MARK: - Fonts
// The bundled variable Inter at weights 400–900. Weights 800 and up use a larger
// optical size (32sp) than the rest (14sp).
@OptIn(ExperimentalTextApi::class)
val EarthBetFont = FontFamily(
    listOf(400, 500, 600, 700, 800, 900).map { weight ->
        Font(
            R.font.inter_variable,
            weight = FontWeight(weight),
            variationSettings = FontVariation.Settings(
                FontVariation.weight(weight),
                FontVariation.opticalSizing(if (weight >= 800) 32.sp else 14.sp),
            ),
        )
    },
)

// MARK: - Type ramp (app-wide)
//
// Letter spacing by font size: small text is set slightly loose, spacing
// tightens step by step up to 17–20sp, and larger sizes relax again.
fun sfTracking(size: Int): TextUnit = when {
    // Branches are checked in order, so everything 11 and below, including zero or negative sizes,
    // gets 0.06. For example, bodyStyle(14) gets -0.15sp.
    size <= 11 -> 0.06f
    size == 12 -> 0.0f
    size == 13 -> -0.08f
    size == 14 -> -0.15f
    size == 15 -> -0.23f
    size == 16 -> -0.31f
    size == 17 -> -0.43f
    // Covers 18, 19 and 20. Sizes 21 and up fall through to -0.26.
    size <= 20 -> -0.45f
    else -> -0.26f
}.sp

/** Display numerals / headlines — black weight, tight tracking, stretched horizontally. */
fun displayStyle(size: Int): TextStyle = TextStyle(
    fontFamily = EarthBetFont,
    fontWeight = FontWeight.Black,
    fontSize = size.sp,
    letterSpacing = -0.3.sp,
    lineHeight = (size * 1.12f).sp,
    textGeometricTransform = TextGeometricTransform(scaleX = 1.28f),
)

/** UI/body copy — size-dependent tracking and 135% line height. */
fun bodyStyle(size: Int, weight: FontWeight = FontWeight.Normal): TextStyle = TextStyle(
    fontFamily = EarthBetFont,
    fontWeight = weight,
    fontSize = size.sp,
    letterSpacing = sfTracking(size),
    lineHeight = (size * 1.35f).sp,
)

// MARK: - Theme
@Composable
fun EarthBetTheme(content: @Composable () -> Unit) {
    // Only a dark scheme is supplied. A transparent surfaceTint keeps tonal elevation from tinting
    // surfaces.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = EB.bright,
            onPrimary = EB.bg,
            primaryContainer = EB.surfaceHigh,
            onPrimaryContainer = Color.White,
            secondary = EB.jade,
            onSecondary = EB.bg,
            secondaryContainer = EB.surfaceHigh,
            onSecondaryContainer = Color.White,
            tertiary = EB.games,
            error = EB.danger,
            background = EB.bg,
            onBackground = Color.White,
            surface = EB.surface,
            onSurface = Color.White,
            surfaceVariant = EB.surfaceHigh,
            onSurfaceVariant = EB.secondary,
            surfaceTint = Color.Transparent,
            outline = Color.White.copy(alpha = 0.16f),
            surfaceDim = EB.bg,
            surfaceBright = EB.surfaceHigh,
            surfaceContainerLowest = EB.bg,
            surfaceContainerLow = EB.surface,
            surfaceContainer = EB.surface,
            surfaceContainerHigh = EB.surfaceHigh,
            surfaceContainerHighest = EB.surfaceHigh,
        ),
        typography = Typography(
            // Display, headline and large title roles use the heavy display style.
            displayLarge = displayStyle(42),
            displayMedium = displayStyle(38),
            displaySmall = displayStyle(34),
            headlineLarge = displayStyle(34),
            headlineMedium = displayStyle(28),
            headlineSmall = displayStyle(24),
            titleLarge = displayStyle(22),
            titleMedium = bodyStyle(17, FontWeight.SemiBold),
            titleSmall = bodyStyle(15, FontWeight.SemiBold),
            // Body — see [bodyStyle].
            bodyLarge = bodyStyle(16),
            bodyMedium = bodyStyle(14),
            bodySmall = bodyStyle(12),
            labelLarge = bodyStyle(15, FontWeight.SemiBold),
            labelMedium = bodyStyle(12, FontWeight.SemiBold),
            labelSmall = bodyStyle(11, FontWeight.SemiBold),
        ),
        content = content,
    )
}

// MARK: - FitText
// Single-line text that shrinks in steps of 4% down to [minScale] instead of
// ellipsizing. Nothing is drawn until the final size is known ([settled]), so
// the text never flashes at a wrong size first. Scale and `settled` reset
// whenever the text or the font size changes.
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    minScale: Float = 0.7f,
) {
    // Keyed on text and font size only, so new text starts again from full size. Changing other
    // style fields keeps the current scale.
    var scale by remember(text, style.fontSize) { mutableFloatStateOf(1f) }
    // Resets together with scale, so nothing is drawn again until the new text has found its size.
    var settled by remember(text, style.fontSize) { mutableStateOf(false) }
    Text(
        text = text,
        color = color,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        style = style.copy(
            fontSize = style.fontSize * scale,
            letterSpacing = style.letterSpacing * scale,
        ),
        modifier = modifier.drawWithContent {
            // Size unknown until layout settles → paint nothing for a frame (the bg
            // behind shows through) rather than a wrong-size flash.
            if (settled) drawContent()
        },
        onTextLayout = { layout ->
            if ((layout.didOverflowWidth ||
                    layout.isLineEllipsized(0)) &&
                scale > minScale
            ) {
                // Each overflowing layout lowers the scale by 0.04 and recomposes, so layout runs
                // again. The clamp makes the last step land on minScale exactly: from 1.0 it goes
                // 0.96, 0.92 … 0.72, then 0.68 is clamped to 0.7.
                scale = max(minScale, scale - 0.04f)
            } else {
                // Reached when the text fits, or when scale is already at minScale. In that case
                // it is marked settled even if it still overflows, so it is drawn ellipsized.
                settled = true
            }
        },
    )
}
