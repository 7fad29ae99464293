/*
 * Suspends until the games model's Facebook connect call returns, passing the context.
 */
package world.earthbet.android.ui

import android.content.Context
import world.earthbet.android.data.GamesViewModel

internal suspend fun facebookConnectCoroutine(
    model: GamesViewModel,
    context: Context
) {
    model.facebookConnect(context)
}
