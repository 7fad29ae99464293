/*
 * Shared palette of Compose colors: opaque surfaces and accents, plus white at reduced alpha for
 * secondary text and hairlines.
 */
package world.earthbet.android.ui

import androidx.compose.ui.graphics.Color

object EB {
    val bg = Color(0xFF010703); val surface = Color(0xFF0B1511); val surfaceHigh = Color(0xFF12211B)
    val jade = Color(0xFF429A88); val bright = Color(0xFF5FD0B8)
    val secondary = Color.White.copy(alpha = 0.62f); val tertiary = Color.White.copy(alpha = 0.38f)
    val games = Color(0xFFFF7A59); val hairline = Color.White.copy(alpha = 0.08f); val danger = Color(0xFFFF453A)
    /**
     * muted is the same value as tertiary, white at 0.38 alpha.
     */
    val fg = Color.White; val muted = tertiary
}
