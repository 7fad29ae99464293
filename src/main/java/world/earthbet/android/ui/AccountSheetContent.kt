/*
 * Shows the account sheet for the current account, with a close action that hides the sheet and a
 * sign-out action that gives haptic feedback, hides the sheet, clears the universe and signs out
 * through the view model.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import world.earthbet.android.data.AuthState
import world.earthbet.android.data.AuthViewModel

class AccountSheetContent(
    private val accountOpen: MutableState<Boolean>,
    private val view: View,
    private val universe: MutableState<String?>,
    private val vm: AuthViewModel,
    private val auth: State<AuthState>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Must only run while the auth state holds an account, since a null account throws here.
        val account = auth.value.account!!
        val onDismiss = remember(accountOpen) {
            { accountOpen.value = false }
        }
        // Keyed on these four objects, so the same lambda is reused until one of them changes.
        val onSignOut = remember(view, accountOpen, universe, vm) {
            {
                Haptics.medium(view)
                accountOpen.value = false
                universe.value = null
                vm.signOut()
            }
        }
        AccountSheet(
            account = account,
            onClose = onDismiss,
            onSignOut = onSignOut,
        )
    }
}
