package world.earthbet.android.ui

import android.content.Context
import world.earthbet.android.data.GamesViewModel

/** Connects the user's Facebook account through the view model. */
internal suspend fun GamesViewModel.connectFacebook(context: Context) {
    // Passes the context through unchanged to facebookConnect.
    facebookConnect(context)
}
