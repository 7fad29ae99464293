package world.earthbet.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import world.earthbet.android.R

@Composable
private fun WorldLabel(world: World, compact: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        // Compact layouts drop the title from 22 to 19 display size.
        Text(world.title, style = displayStyle(if (compact) 19 else 22), fontWeight = FontWeight.Black)
        Text(world.subtitle, color = EB.secondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun BackToHubButton(onBack: () -> Unit) {
    // Padding comes last, so it insets the contents inside the 40dp glass pill instead of
    // shrinking the shape and the modifiers applied before it.
    Row(
        Modifier
            .height(40.dp)
            .glass(CircleShape)
            .pressable(onClick = onBack)
            .semantics { contentDescription = "Retour à EARTHBET" }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon and globe pass null descriptions because the row's semantics already names the
        // whole button. AutoMirrored flips the arrow in right-to-left layouts; the 2dp offset only
        // nudges the glyph.
        Icon(Icons.AutoMirrored.Filled.ArrowBackIos, null, Modifier.size(13.dp).offset(x = 2.dp), tint = Color.White)
        Image(painterResource(R.drawable.globe), null, Modifier.size(22.dp))
        Text("EARTHBET", style = bodyStyle(15, FontWeight.SemiBold), color = Color.White)
    }
}
