package world.earthbet.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel

/** The account's settings of GET me/settings, each saved at once through PATCH me/settings, and this device's haptics. */
@Composable
fun SettingsScreen(data: GamesState, store: GamesViewModel, onBack: () -> Unit) {
    val prefs = LocalContext.current.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    var haptics by remember { mutableStateOf(prefs.getBoolean(Haptics.KEY, true)) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp)) {
        Row(Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 12.dp)) {
            GlassCircleButton(Icons.AutoMirrored.Filled.ArrowBackIos, "Retour", onBack)
        }
        GamesHeading("Paramètres", "Ton compte et cet appareil.")
        SectionLabel("Compte", Modifier.padding(top = 24.dp, bottom = 8.dp))
        GroupCard {
            listOf("notifications" to "Notifications", "sounds" to "Sons", "showOnline" to "Montrer quand je suis en ligne").forEachIndexed { i, (key, label) ->
                if (i > 0) IosDivider(16.dp)
                SettingRow(label, data.settings.optBoolean(key, true)) { store.action("me/settings", "PATCH", JSONObject().put(key, it)) }
            }
        }
        SectionLabel("Appareil", Modifier.padding(top = 24.dp, bottom = 8.dp))
        GroupCard {
            SettingRow("Vibrations", haptics) { haptics = it; prefs.edit().putBoolean(Haptics.KEY, it).apply() }
        }
    }
}

@Composable
private fun SettingRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onChange).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = bodyStyle(16))
        Switch(on, null, colors = SwitchDefaults.colors(checkedTrackColor = EB.games))
    }
}
