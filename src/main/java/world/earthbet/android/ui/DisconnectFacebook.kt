package world.earthbet.android.ui

import world.earthbet.android.data.GamesViewModel

/** Disconnects the user's Facebook account through the view model. */
internal suspend fun GamesViewModel.disconnectFacebook() {
    // Delegates directly to facebookDisconnect and adds no state of its own.
    facebookDisconnect()
}
