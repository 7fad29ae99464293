/*
 * Shows a centered secondary-colored line of French text under the friends list, picking the
 * message for the active filter tab from the shared selection state.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The message is chosen by indexing a four-entry list with selected.intValue, so the value must
 * stay within 0 to 3. For example, 2 gives the "Personne ne joue" text. Any other value throws an
 * index-out-of-bounds error.
 */
@Composable
internal fun FriendsEmptyMessage(
    item: LazyItemScope,
    selected: MutableIntState) = Text(
    text = listOf(
        "Aucun ami pour l'instant.",
        "Aucun ami en ligne pour l'instant.",
        "Personne ne joue en ce moment.",
        "Maintiens un ami pour l'ajouter à tes favoris.")[selected.intValue],
    modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 28.dp),
    style = bodyStyle(14),
    color = EB.secondary,
    textAlign = TextAlign.Center,
)
