/*
 * Renders each given friend as a FriendRow inside a grouped card. Every row's callbacks are wired
 * to that friend's "id" field: opening a profile, toggling a favourite, starting a chat, or
 * removing the friend through the view model.
 */
package world.earthbet.android.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

import world.earthbet.android.data.GamesViewModel

/**
 * Unit.also runs the block only for its UI side effects and returns Unit.
 */
@Composable
private fun FriendsRowsContent(
    groupCard: ColumnScope,
    shownFriends: List<JSONObject>,
    profile: MutableState<String>,
    context: Context,
    onChat: (String) -> Unit,
    store: GamesViewModel,
    favs: MutableState<Set<String>>) =
    Unit.also {
        shownFriends.forEachIndexed { i, f ->
            if (i > 0) {
                IosDivider()
            }
            FriendRow(
                f = f,
                isFavorite = favs.value.contains(f.optString("id")),
                onOpen = { profile.value = f.optString("id") },
                onToggleFav = { toggleFavorite(context, favs, f.optString("id")) },
                onChat = { onChat(f.optString("id")) },
                onRemove = { store.action("friends/${f.optString("id")}", "DELETE") }
            )
        }
    }
