package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import world.earthbet.android.data.Account

/**
 * This sheet only reports taps through onSignOut and onClose. Dismissing the sheet or ending the
 * session is up to the caller.
 */
@Composable
private fun AccountSheet(
    account: Account, onClose: () -> Unit,
    onSignOut: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NeutralAvatar(name = account.pseudo, size = 88.dp)
        Text(
            account.pseudo,
            modifier = Modifier.padding(top = 16.dp),
            style = displayStyle(26), color = Color.White
        )
        // The full name row is skipped when the name is empty, and the email then sits 2 dp under
        // the pseudo.
        if (account.fullName.isNotEmpty()) Text(
            account.fullName,
            modifier = Modifier.padding(top = 4.dp),
            style = bodyStyle(16, FontWeight.Medium),
            color = Color.White.copy(alpha = 0.80f)
        )
        Text(
            account.email,
            modifier = Modifier.padding(top = 2.dp),
            style = bodyStyle(14), color = EB.secondary
        )
        // Provider badge, plus a marker for test accounts
        Row(
            modifier = Modifier.padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This dot is decorative and has no semantics of its own.
            Box(
                Modifier.size(7.dp).background(EB.bright, CircleShape)
            )
            Text(
                "Connecté avec ${account.providerLabel}",
                style = bodyStyle(13, FontWeight.Medium), color = Color.White.copy(alpha = 0.80f)
            )
            // The test badge appears only when isTest is true.
            if (account.isTest) Text(
                "COMPTE DE TEST",
                modifier = Modifier.background(EB.jade.copy(alpha = 0.18f), CircleShape)
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                style = bodyStyle(9, FontWeight.SemiBold), color = EB.bright,
                letterSpacing = 0.8.sp
            )
        }
        // This fixed 48 dp gap keeps the actions apart from the identity block.
        Spacer(Modifier.height(48.dp))
        // navigationBarsPadding comes after the 16 dp bottom padding, so the system bar inset is
        // added on top of it and both buttons stay above the navigation bar. With a 24 dp bar, for
        // example, the gap below "Fermer" is 40 dp.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Sign-out button on a glass pill
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp)
                    .glass(CircleShape).pressable(onClick = onSignOut),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is null because the "Se déconnecter" text beside it
                // already labels the pill. The auto-mirrored icon flips in right-to-left layouts.
                Icon(
                    Icons.AutoMirrored.Filled.Logout, null, tint = Color.White,
                    modifier = Modifier.size(18.dp)
                )
                Text(
                    "Se déconnecter", style = bodyStyle(16, FontWeight.SemiBold),
                    color = Color.White
                )
            }
            // close button under the sign-out button
            Text(
                "Fermer",
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).pressable(onClick = onClose)
                    .wrapContentHeight(),
                style = bodyStyle(15, FontWeight.Medium),
                color = EB.secondary,
                textAlign = TextAlign.Center
            )
        }
    }
}
