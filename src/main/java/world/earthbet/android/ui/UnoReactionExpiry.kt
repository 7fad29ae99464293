/*
 * Removes a seat reaction from the live list after 1.6 s for slaps, otherwise after 2.6 s.
 */
package world.earthbet.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

internal suspend fun unoReactionExpiry(item: UnoSeatReaction, liveReactions: SnapshotStateList<UnoSeatReaction>) {
    delay(if (item.kind == "slap") 1600L else 2600L)
    liveReactions.remove(item)
}
