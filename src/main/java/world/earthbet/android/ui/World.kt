package world.earthbet.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A world with its artwork, icon and accent colour. */
data class World(
    val id: String,
    val title: String,
    val subtitle: String,
    val artwork: Int,
    val icon: ImageVector,
    val accent: Color,
)
