/*
 * Renders the block shown inside a lazy list item when a player search returns no one: a search
 * icon, a heading, a hint and a pill button. The class keeps the Android context and the games
 * view model only so the button's tap can hand them to share. Rendering reads no other state, so
 * every call draws the same content.
 */
package world.earthbet.android.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import world.earthbet.android.data.GamesViewModel

/**
 * Empty-result block for a player search, with a button that shares the user's own invite link.
 */
internal class PlayerSearchEmptyState(private val context: Context, private val store: GamesViewModel) {
    /**
     * As an operator invoke, an instance can be called like a composable function from a lazy
     * item. What it draws depends only on the two constructor fields.
     */
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        // The 10 dp spacedBy puts the same gap between the icon, heading, hint and button. The
        // outer 32 dp side padding sets how wide the hint may run before it wraps.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon has no content description because the texts below already say what it
            // means.
            Icon(Icons.Outlined.Search, null, tint = EB.games, modifier = Modifier.size(32.dp))
            Text("Aucun joueur trouvé", style = bodyStyle(17, FontWeight.SemiBold))
            // TextAlign.Center centres each wrapped line of the hint. The column's
            // CenterHorizontally only centres the text block as a whole, so a two-line hint would
            // otherwise be left-aligned inside its box.
            Text(
                "Vérifie l'orthographe, ou invite-le avec ton lien.",
                color = EB.secondary,
                style = bodyStyle(14),
                textAlign = TextAlign.Center,
            )
            // Modifier order matters here. The top padding sits outside the pill. Clip comes
            // before background so the fill is circular. The horizontal padding is added after
            // pressable, so it pads the label inside the tappable pill.
            Box(
                Modifier.padding(top = 6.dp).height(44.dp).clip(CircleShape).background(EB.games)
                    .pressable { share(context, store) }.padding(horizontal = 22.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Partager mon lien", color = EB.bg, style = bodyStyle(15, FontWeight.Bold)) }
        }
    }
}
