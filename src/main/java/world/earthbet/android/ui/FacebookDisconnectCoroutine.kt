/*
 * Suspends until the games model's Facebook disconnect call returns.
 */
package world.earthbet.android.ui

import world.earthbet.android.data.GamesViewModel

internal suspend fun facebookDisconnectCoroutine(model: GamesViewModel) {
    model.facebookDisconnect()
}
