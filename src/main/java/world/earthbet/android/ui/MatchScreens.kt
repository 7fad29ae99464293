package world.earthbet.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Packed ARGB value; the leading FF alpha makes it fully opaque.
 */
private val Rose = Color(0xFFC8685A)
