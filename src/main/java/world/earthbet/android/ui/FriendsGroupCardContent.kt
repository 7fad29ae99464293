/*
 * Renders up to fifty friend records as divided rows, routing each row's open, favorite, chat and
 * remove actions to shared state, a chat callback and the store.
 */
package world.earthbet.android.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import world.earthbet.android.data.GamesViewModel

internal class FriendsGroupCardContent(private val mine: List<JSONObject>, private val profileState: MutableState<String?>, private val context: Context, private val onChat: (String) -> Unit, private val store: GamesViewModel, private val favsState: MutableState<Set<String>>) {
    @Composable operator fun invoke(scope: ColumnScope) {
        // Dividers go only between rows, so three friends give two dividers.
        mine.take(50).forEachIndexed { i, f ->
            if (i > 0) IosDivider()
            val isFav = f.optString("id") in favsState.value
            FriendRow(
                f = f, isFavorite = isFav,
                onOpen = { profileState.value = f.optString("id") },
                onToggleFav = { toggleFavorite(context, favsState, f.optString("id")) },
                onChat = { onChat(f.optString("id")) },
                onRemove = { store.action("friends/${f.optString("id")}", "DELETE") },
            )
        }
    }
}
