/*
 * Draws up to three feed rows in a column, with a divider between each pair of rows.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject
import world.earthbet.android.data.GamesViewModel

internal class FeedCard(
    private val feed: List<JSONObject>,
    private val store: GamesViewModel,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    feed.take(3).forEachIndexed { i, f ->
      if (i > 0) IosDivider()
      // The row's callback sends a react action keyed by this entry's id.
      FeedRow(f) { store.action("feed/${f.optString("id")}/react") }
    }
  }
}
