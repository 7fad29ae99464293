/*
 * Draws a tappable card showing a game's glyph, title and summary, with a dropdown of all games
 * anchored under it. The caller owns two MutableState values and the card shares them: `picker`
 * decides whether the menu is open, and `id` picks the glyph. Each menu entry receives both states
 * through `pickerMenuItem`. The glyph reads `id.value` on every recomposition, while the title and
 * summary come from the fixed `game`. Callers build an instance and then call it like a
 * composable.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import world.earthbet.android.data.Game

// Game selector card; tapping it opens a dropdown listing all games.
internal class GamePickerCard(
    private val picker: MutableState<Boolean>,
    private val id: MutableState<String>,
    private val game: Game,
    private val games: List<Game>,
    private val view: View,
) {
    /**
     * Because `invoke` is an operator, a built card is drawn with a plain call such as `card()`.
     * That call must come from inside composition.
     */
    @Composable
    operator fun invoke() {
        // The Box holds both the card and the menu, so the DropdownMenu is placed relative to this
        // card rather than to some outer layout.
        Box(contentAlignment = Alignment.TopStart) {
            // The clip comes before the background and press handling, so both follow the same
            // 20.dp rounded shape as the border.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(EB.surface)
                    .border(1.dp, EB.hairline, RoundedCornerShape(20.dp))
                    .pressable { picker.value = true }
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reading `id.value` here subscribes the card, so the glyph redraws whenever the
                // shared id changes. The title and summary do not redraw with it.
                GameGlyph(id = id.value, size = 42.dp)
                // The weight lets the text column take all width the glyph and icon leave, which
                // keeps the icon at the end of the row.
                Column(Modifier.weight(1f)) {
                    // The title is drawn in the 16-size display style, so it stands above the
                    // smaller summary.
                    Text(game.title, style = displayStyle(16))
                    // One line only, so a long summary never changes the card's height.
                    Text(game.summary, color = EB.secondary, maxLines = 1, style = bodyStyle(12))
                }
                // This icon is decorative, so it has no content description; the whole row is the
                // tap target.
                Icon(
                    Icons.Default.UnfoldMore,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = EB.secondary,
                )
            }
            // Tapping the card sets picker to true and dismissing sets it to false. An empty games
            // list still opens an empty menu.
            DropdownMenu(
                expanded = picker.value,
                onDismissRequest = { picker.value = false },
                containerColor = EB.surfaceHigh,
            ) {
                // Entries follow the order of `games`. Each entry is handed the same `view`, `id`
                // and `picker` states the card uses.
                games.forEach { g -> pickerMenuItem(g, view, id, picker) }
            }
        }
    }
}
