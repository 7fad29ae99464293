/*
 * Launches the app signed out, waits for the sign-in button text to appear, then prints the whole
 * unmerged semantics tree to show what the first screen holds.
 */
package world.earthbet.android

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/** The README's start command: MainActivity on the stand-in; prints what the first screen shows. */
class StartTest : AppTest() {
    override val signedIn = false

    @Test
    fun startsOnTheAuthScreen() {
        find("Se connecter")
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
