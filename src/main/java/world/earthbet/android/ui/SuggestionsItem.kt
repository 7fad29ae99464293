/*
 * Shows a labelled, horizontally scrolling row of suggestion cards as one lazy list item. Each
 * card receives the sent set, the shared profile and hidden states, and the view model, passed
 * through as given.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import world.earthbet.android.data.GamesViewModel

internal class SuggestionsItem(
    private val suggestions: List<JSONObject>,
    private val sent: Set<String>,
    private val profile: MutableState<String?>,
    private val store: GamesViewModel,
    private val hidden: MutableState<Set<String>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
      SectionLabel("Tu les connais peut-être")
      LazyRow(
          contentPadding = PaddingValues(horizontal = 20.dp),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // Keys come from each suggestion's id, so the row tracks items by identity as the list
        // changes; ids must be unique within the list, since lazy list keys may not repeat.
        items(suggestions, key = { it.optString("id") }) { suggestion ->
          SuggestionItemContent(suggestion, sent, profile, store, hidden)
        }
      }
    }
  }
}
