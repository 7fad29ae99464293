/*
 * Binds the shared query state to a GlassSearchBar and writes each edit straight back, so other
 * items that read query recompose with it.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FriendRequestsSearchBar(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        GlassSearchBar(
            value = query.value,
            placeholder = "Rechercher dans les demandes",
            onValueChange = { query.value = it },
        )
    }
}
