/*
 * Renders a lazy-list item by calling Brand with 20 dp horizontal padding, true, and a lambda that
 * builds an AddFriendButton on the shared addOpen state and invokes it.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BrandItemContent(private val addOpen: MutableState<Boolean>) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Brand(Modifier.padding(horizontal = 20.dp), true) { AddFriendButton(addOpen)() }
    }
}
