/*
 * Shows the current load error as a tappable line. A press calls loadRequests again with the same
 * scope, store and shared states, so a retry writes its outcome into the requests and error states
 * the rest of the list reads.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import world.earthbet.android.data.GamesViewModel

internal class FriendRequestsRetryButton(
    private val scope: CoroutineScope,
    private val store: GamesViewModel,
    private val error: MutableState<String?>,
    private val requests: MutableState<JSONObject?>,
    private val tab: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // error.value is asserted non-null, so this item may be composed only while an error is
        // set. Composing it with a null error throws.
        Text(
            "${error.value!!} · Réessayer",
            color = EB.games,
            style = bodyStyle(14),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .pressable { loadRequests(scope, store, requests, error, tab) },
        )
    }
}
