/*
 * Draws the "Mes amis" label above a horizontally scrollable row of four filter chips. The chips
 * read and write one shared MutableIntState, and FriendsEmptyMessage indexes its own list with
 * that same value. The chip order therefore has to match the order of the empty-state messages.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FriendsFilterHeader(
    invoke: Int,
    stickyHeader: LazyItemScope,
    selected: MutableIntState,
    counts: List<Int>) {
    // The body runs with the LazyItemScope as its receiver.
    with(stickyHeader) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(EB.bg)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel("Mes amis")
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip's position doubles as its filter id, and counts must hold at least four
                // entries. Tapping "En ligne" writes 1 into selected, which highlights that chip
                // and shows the second empty message. Only the chip at index 3 is drawn with the
                // favourites styling.
                listOf("Tous", "En ligne", "En jeu", "Favoris").forEachIndexed { idx, label ->
                    IosChip(
                        label = label,
                        selected = selected.intValue == idx,
                        count = counts[idx],
                        fav = idx == 3,
                        onClick = { selected.intValue = idx },
                    )
                }
            }
        }
    }
}
