/*
 * Renders the activity section of a lazy list as a header row above a grouped card holding the
 * feed. The header shows a "Tout voir" link only when the feed has more than three entries.
 * Tapping the link writes true into the caller-owned activityOpen state.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

import world.earthbet.android.data.GamesViewModel

/** Activités récentes, avec un lien « Tout voir » au-delà de 3 éléments. */
@Composable
internal fun LazyItemScope.ActivitySectionItem(
    feed: List<JSONObject>,
    activityOpen: MutableState<Boolean>,
    store: GamesViewModel,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A weight of 1f gives the label all remaining width, which pushes the optional link
            // to the row's end.
            SectionLabel("Activité", Modifier.weight(1f))
            // The check is strict, so four entries show the link and three do not.
            if (feed.size > 3) {
                Text(
                    "Tout voir",
                    Modifier
                        .padding(end = 24.dp)
                        .pressable { activityOpen.value = true },
                    color = EB.games,
                    style = bodyStyle(13, FontWeight.SemiBold),
                )
            }
        }
        GroupCard {
            Column {
                // FeedCard's result is invoked immediately with this Column's scope, so its
                // content lays out inside the card.
                FeedCard(feed, store)(this)
            }
        }
    }
}
