/*
 * Sets the compose root inside the app theme and passes the data of any incoming intent to
 * FacebookLink, both at launch and when a new intent reaches the running activity; every resume is
 * also reported to FacebookLink.
 */
package world.earthbet.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import world.earthbet.android.data.FacebookLink
import world.earthbet.android.ui.EarthBetRoot
import world.earthbet.android.ui.EarthBetTheme

/** The launcher activity: the app's root, and the Facebook redirect handed to [FacebookLink]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A link that launched the activity is handled before the content is set.
        intent?.data?.let(FacebookLink::callback)
        setContent { EarthBetTheme { EarthBetRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let(FacebookLink::callback)
    }

    override fun onResume() {
        super.onResume()
        FacebookLink.resumed()
    }
}
