/*
 * Draws the hub's top parts. Each sits in `cascadeIn` at a fixed slot (header 0, title 1, footer
 * 7), leaving slots 2 to 6 for the cards, and `revealed` and `animateIn` are passed through
 * unchanged.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

// The hub's header (brand and account avatar), title and footer. Like the cards, each enters with
// cascadeIn: the header first, the title next, the footer after the five cards.

@Composable
fun HubHeader(revealed: Boolean, animateIn: Boolean, onAccount: () -> Unit, pseudo: String) {
    // The avatar is clipped to a circle before `pressable`, so the press feedback is round. The
    // semantics label names this image-only button.
    Brand(Modifier.cascadeIn(0, revealed, animateIn)) {
        Column(
            Modifier.clip(CircleShape).pressable(haptic = true, onClick = onAccount).semantics { contentDescription = "Mon compte" },
        ) {
            // The avatar is drawn from `pseudo`.
            NeutralAvatar(pseudo)
        }
    }
}

@Composable
fun HubTitle(revealed: Boolean, animateIn: Boolean, pseudo: String) {
    Column(Modifier.cascadeIn(1, revealed, animateIn)) {
        // `pseudo` is inserted as given, so an empty one reads "Salut ".
        Text("Salut $pseudo", color = EB.secondary, style = bodyStyle(16, FontWeight.Medium))
        // The heading uses the large dotted title.
        DottedTitle("Choisis ton monde", large = true)
    }
}

@Composable
fun HubFooter(revealed: Boolean, animateIn: Boolean) {
    // The footer is centred across the full width in the tertiary colour.
    Text(
        "Un compte, tous les mondes EARTHBET.",
        Modifier.fillMaxWidth().cascadeIn(7, revealed, animateIn),
        color = EB.tertiary, style = bodyStyle(12), textAlign = TextAlign.Center,
    )
}
