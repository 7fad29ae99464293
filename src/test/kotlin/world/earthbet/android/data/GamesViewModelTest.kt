/*
 * Checks that GamesViewModel refreshes its slices independently, so one failing endpoint keeps its
 * old value while the others update.
 */
package world.earthbet.android.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GamesViewModelTest : StandInTest() {
    @Test fun aFailedSliceKeepsItsValueAndTheFirstErrorShows() {
        val games = GamesViewModel(signedIn("Games1"))
        until { !games.state.value.loading }
        val ranking = games.state.value.ranking
        // Two endpoints fail while a new friendship changes the social slice, so a single refresh
        // mixes failures with fresh data.
        server.store.down += listOf("notifications", "ranking")
        server.store.befriend("Games1", "Lina")
        try {
            games.refresh()
            until { !games.state.value.loading }
        } finally {
            server.store.down.clear()
        }
        assertSame(ranking, games.state.value.ranking)
        assertEquals(1, games.state.value.social.getJSONArray("friends").length())
        // Notifications failed too, yet only the ranking message is shown: the state holds a
        // single error, the first in the model's own order.
        assertEquals("Service indisponible (ranking).", games.state.value.error)
    }
}
