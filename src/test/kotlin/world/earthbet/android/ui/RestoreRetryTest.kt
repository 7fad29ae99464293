/*
 * The init block runs when the test instance is built, before the app starts, so restoring the
 * session hits a failing 'me' route. Clearing it and retrying must then greet the user.
 */
package world.earthbet.android.ui

import world.earthbet.android.AppTest
import org.junit.Test

/** A restore that fails on the server keeps the session and offers a retry. */
class RestoreRetryTest : AppTest() {
    init {
        server.store.down += "me"
    }

    @Test fun retriesAFailedRestore() {
        find("Service indisponible (me).")
        server.store.down.clear()
        tap("Réessayer")
        find("Salut ${me.pseudo}")
    }
}
