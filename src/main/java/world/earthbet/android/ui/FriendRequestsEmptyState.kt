/*
 * Renders the centred empty-state block of the friend-requests list: an outlined icon above one
 * line of French text. The message is read from the shared query and tab states at composition, so
 * it follows whatever the search bar and tab selector last wrote.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class FriendRequestsEmptyState(
    private val query: MutableState<String>,
    private val tab: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 30.dp, top = 50.dp, end = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Outlined.ManageAccounts, null, modifier = Modifier.size(34.dp), tint = EB.games)
            // The message is chosen in priority order: a non-blank query wins over the tab, so a
            // query of "bob" names "bob" on either tab. A query of only spaces counts as blank and
            // falls through to the tab check, where tab 0 gets the waiting message and any other
            // index gets the in-progress one.
            Text(
                if (query.value.isNotBlank()) "Aucune demande pour « ${query.value} »."
                else if (tab.intValue == 0) "Aucune demande en attente."
                else "Tu n'as aucune demande en cours.",
                color = EB.secondary, style = bodyStyle(15), textAlign = TextAlign.Center,
            )
        }
    }
}
