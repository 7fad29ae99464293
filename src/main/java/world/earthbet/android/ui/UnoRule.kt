/*
 * Display data for one rule: its identifier, the texts shown to players and an icon.
 */
package world.earthbet.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class UnoRule(
  val id: String,
  val title: String,
  val tagline: String,
  val detail: String,
  val icon: ImageVector,
)
