package world.earthbet.android.ui1

import androidx.lifecycle.ViewModelProvider
import world.earthbet.android.AppTest

/**
 * AppTest with a fresh AndroidViewModelFactory per test: under Robolectric its cached singleton keeps
 * the first test's Application, so the app's AuthViewModel would read that test's session vault.
 */
abstract class Ui1Test : AppTest() {
    init {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
