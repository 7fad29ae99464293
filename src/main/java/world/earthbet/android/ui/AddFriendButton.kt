/*
 * A tap sets the shared addOpen flag, which FriendsScreen reads to show its add-friend page in
 * place of the main list.
 */
package world.earthbet.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AddFriendButton(private val addOpen: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        // Only ever sets addOpen to true; setting it back to false is left to other holders of the
        // state.
        GlassCircleButton(Icons.Default.PersonAddAlt1, "Ajouter un ami") { addOpen.value = true }
    }
}
