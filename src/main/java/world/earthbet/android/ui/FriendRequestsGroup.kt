/*
 * Wraps the friend-requests rows in a GroupCard and passes every dependency unchanged to
 * FriendRequestsGroupContent, which draws the rows. The tab, requests and error states are handed
 * down as the same instances the sibling list items hold, so all of them read and write one shared
 * state.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import world.earthbet.android.data.GamesViewModel

internal class FriendRequestsGroup(
    private val list: List<JSONObject>,
    private val view: View,
    private val onOpen: (String) -> Unit,
    private val scope: CoroutineScope,
    private val store: GamesViewModel,
    private val tab: MutableIntState,
    private val requests: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // animateContentSize lets the card ease its height when its content grows or shrinks,
        // instead of jumping.
        GroupCard(Modifier.animateContentSize()) {
            FriendRequestsGroupContent(
                list = list,
                view = view,
                onOpen = onOpen,
                scope = scope,
                store = store,
                tab = tab,
                requests = requests,
                error = error,
            )
        }
    }
}
