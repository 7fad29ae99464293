package world.earthbet.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One banner burst: an id, its text, an icon and an optional tint.
 */
data class UnoBurst(
    val id: Int,
    val text: String,
    val icon: ImageVector,
    val tint: Color?,
)
