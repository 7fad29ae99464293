/*
 * Composes the profile tab and the personal-information editor, both reading and writing through
 * the auth and games view models. ProfileScreen keeps short-lived UI state in remembered slots:
 * the picked bitmap waiting to be cropped, the upload flag and photo error, the edited pseudo, and
 * the rename's status pair. Coroutines launched from taps write their results back into those
 * slots, which recomposes the screen. A photo change goes from the picker to decodePhoto, then the
 * crop screen, then an upload launched in the composition's scope. PersonalInformation loads seven
 * account keys once into an original map and an edited map, and saving sends only the keys whose
 * edited value differs.
 */
package world.earthbet.android.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Facebook
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import world.earthbet.android.data.Account
import world.earthbet.android.data.AuthViewModel
import world.earthbet.android.data.FacebookLink
import world.earthbet.android.data.Game
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel

/** The profile tab: photo, pseudo, progress, games, Facebook, the entries and sign-out. */
@Composable
fun ProfileScreen(
    data: GamesState, account: Account, auth: AuthViewModel, store: GamesViewModel, personalGames: List<Game>,
    highlightActiveGames: Boolean, onBack: () -> Unit, onSettings: () -> Unit, onInfo: (String) -> Unit, onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when ProfileScreen leaves the composition,
    // so an upload, rename or Facebook call still running then stops with it.
    val scope = rememberCoroutineScope()
    val facebook by FacebookLink.state.collectAsState()
    // hasPhoto is only tested with == true below, so any other value hides the delete link.
    val hasPhoto by auth.hasPhoto.collectAsState()
    val photoError = remember { mutableStateOf<String?>(null) }
    val uploading = remember { mutableStateOf(false) }
    var crop by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on account.pseudo: when that value changes, the remembered draft is recreated from it
    // and any unsaved edit in the field is dropped.
    var pseudo by remember(account.pseudo) { mutableStateOf(account.pseudo) }
    // Holds a status and a message. It is null before any rename and after each keystroke. It
    // becomes "checking" while a rename runs, then "free" or "problem" with the error text. Only
    // the problem case carries a non-empty message.
    val pseudoState = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Runs on first composition and again each time account.pseudo changes.
    LaunchedEffect(account.pseudo) { auth.checkPhoto() }
    // The Unit key runs the Facebook load once each time the screen enters the composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { store.facebookLoad() }
    // If the user leaves the picker without choosing, the uri is null, so crop stays null and no
    // crop screen opens. Otherwise crop takes whatever decodePhoto returns for the uri.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        crop = uri?.let { decodePhoto(context, it) }
    }
    // While crop holds a bitmap, the crop screen is composed ahead of the column. Setting crop to
    // null on cancel or confirm removes it at the next recomposition.
    crop?.let {
        PhotoCropScreen(it, onCancel = { crop = null }) { jpeg ->
            crop = null; photoError.value = null; uploading.value = true
            // The flags are set before the launch so the spinner appears and an old error
            // disappears at once. The coroutine receives the state holders themselves so it can
            // write the outcome back.
            scope.launch { uploadPhotoCoroutine(auth, jpeg, photoError, uploading) }
        }
    }
    // progress is read with optInt, so a missing key shows 0, except the level, which falls back
    // to 1.
    val p = data.progress
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = LocalTabBarPadding.current + 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.padding(start = 20.dp, top = 8.dp)) { GlassCircleButton(Icons.AutoMirrored.Filled.ArrowBackIos, "Retour au hub", onBack) }
        Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                NeutralAvatar(account.pseudo, 96.dp)
                // The 28 dp spinner sits over the centre of the 96 dp avatar only while uploading
                // is true.
                if (uploading.value) CircularProgressIndicator(Modifier.size(28.dp), EB.games, 2.dp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Link("Modifier la photo") { pick.launch("image/*") }
                if (hasPhoto == true) Link("Supprimer la photo") {
                    // The old error is cleared before the delete starts, so a message shown
                    // afterwards belongs to this attempt.
                    photoError.value = null
                    scope.launch { removePhotoCoroutine(auth, photoError) }
                }
            }
            photoError.value?.let { Text(it, color = EB.danger, style = bodyStyle(13)) }
            Text(account.pseudo, style = displayStyle(28))
            if (account.fullName.isNotEmpty()) Text(account.fullName, color = EB.secondary, style = bodyStyle(15))
        }
        // The rename's request drives the icon: checking while it runs, then free or the server's problem.
        GroupCard {
            Row(Modifier.padding(16.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                // Every keystroke also resets pseudoState, so a status or error from an earlier
                // rename never stays next to text it did not judge.
                Field("Pseudo", pseudo, Modifier.weight(1f)) { pseudo = it; pseudoState.value = null }
                PseudoStateIcon(pseudoState)
                // The link appears only when the trimmed draft differs from the stored pseudo. For
                // example, "Max " against "Max" trims to an equal string and shows no link.
                if (pseudo.trim() != account.pseudo) Link("Renommer") {
                    // "checking" is set synchronously in the tap, before the coroutine starts, so
                    // the icon changes on the same frame.
                    pseudoState.value = "checking" to ""
                    scope.launch {
                        // The whole try expression is the assigned value: "free" with an empty
                        // message when rename returns, otherwise "problem" with the exception's
                        // message or the fallback text.
                        pseudoState.value = try {
                            auth.rename(pseudo.trim()); "free" to ""
                        } catch (e: Exception) { "problem" to (e.message ?: "Pseudo indisponible.") }
                    }
                }
            }
        }
        // Only a non-empty message is shown, and only the problem branch produces one, so
        // "checking" and "free" add no line here.
        pseudoState.value?.second?.takeIf { it.isNotEmpty() }?.let {
            Text(it, Modifier.padding(horizontal = 24.dp), color = EB.danger, style = bodyStyle(13))
        }
        SectionLabel("Progression")
        GroupCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("Niveau ${p.optInt("level", 1)}", Modifier.weight(1f), style = bodyStyle(17, FontWeight.Bold))
                    Text("${p.optInt("levelXp")} / ${p.optInt("levelSize")} XP", color = EB.secondary, style = bodyStyle(13))
                }
                // The fraction is levelXp divided by levelSize, with the divisor raised to at
                // least 1 to avoid dividing by zero. For example, 120 / 300 gives 0.4. The lambda
                // is read when the bar draws.
                LinearProgressIndicator(
                    { p.optInt("levelXp") / p.optInt("levelSize").coerceAtLeast(1).toFloat() }, Modifier.fillMaxWidth(),
                    color = EB.games, trackColor = EB.surfaceHigh,
                )
                Row {
                    // Each pair maps a progress key to its label. weight(1f) splits the row into
                    // three equal columns.
                    listOf("games" to "Parties", "wins" to "Victoires", "friends" to "Amis").forEach { (key, label) ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("${p.optInt(key)}", style = displayStyle(22))
                            Text(label, color = EB.secondary, style = bodyStyle(12))
                        }
                    }
                }
            }
        }
        SectionLabel("Tes jeux")
        // Games scroll sideways instead of wrapping. Each tile is 64 dp wide and titles are cut to
        // one line, so long names do not widen a tile.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp), Arrangement.spacedBy(12.dp)) {
            personalGames.forEach { g ->
                Column(Modifier.width(64.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    GameGlyph(g.id, 52.dp)
                    Text(g.title, color = EB.secondary, style = bodyStyle(11), maxLines = 1)
                }
            }
        }
        // Friends' "Facebook" entry opens this tab with the row highlighted.
        GroupCard {
            Row(
                Modifier.background(if (highlightActiveGames) EB.games.copy(alpha = 0.14f) else Color.Transparent).padding(16.dp),
                Arrangement.spacedBy(12.dp), Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Facebook, null, Modifier.size(24.dp), tint = Color(0xFF1877F2))
                Column(Modifier.weight(1f)) {
                    Text("Facebook", style = bodyStyle(16, FontWeight.SemiBold))
                    Text(if (facebook.linked) "Compte lié" else "Retrouve tes amis Facebook", color = EB.secondary, style = bodyStyle(13))
                }
                when {
                    // busy is checked before linked, so while a connect or unlink is running no
                    // further Facebook action can be started.
                    facebook.busy -> CircularProgressIndicator(Modifier.size(18.dp), EB.games, 2.dp)
                    facebook.linked -> Link("Dissocier") { scope.launch { facebookDisconnectCoroutine(store) } }
                    else -> Link("Connecter") { scope.launch { facebookConnectCoroutine(store, context) } }
                }
            }
        }
        GroupCard {
            // The order matters: index 0 opens settings, and every other entry passes its title to
            // onInfo. An entry inserted before "Paramètres" would take over the settings action.
            listOf(
                Icons.Outlined.Settings to "Paramètres", Icons.Outlined.Badge to "Informations personnelles",
                Icons.AutoMirrored.Outlined.HelpOutline to "Aide", Icons.Outlined.Description to "Conditions d'utilisation",
            ).forEachIndexed { i, (icon, title) ->
                if (i > 0) IosDivider(52.dp)
                Row(
                    Modifier.fillMaxWidth().pressable(haptic = true) { if (i == 0) onSettings() else onInfo(title) }.padding(16.dp),
                    Arrangement.spacedBy(14.dp), Alignment.CenterVertically,
                ) {
                    Icon(icon, null, Modifier.size(22.dp), tint = EB.games)
                    Text(title, Modifier.weight(1f), style = bodyStyle(16))
                    Icon(Icons.Filled.ChevronRight, null, tint = EB.tertiary)
                }
            }
        }
        // heightIn gives the pill a 54 dp minimum height, and the later wrapContentHeight centres
        // the text vertically inside that height.
        Text(
            "Se déconnecter",
            Modifier.padding(horizontal = 20.dp).fillMaxWidth().heightIn(min = 54.dp).glass(CircleShape)
                .pressable(haptic = true, onClick = onLogout).wrapContentHeight(),
            color = EB.danger, style = bodyStyle(16, FontWeight.SemiBold), textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shared by the photo, rename and Facebook actions so they all have the same accent colour, weight
 * and haptic press.
 */
@Composable
private fun Link(text: String, onClick: () -> Unit) =
    Text(text, Modifier.pressable(haptic = true, onClick = onClick), color = EB.games, style = bodyStyle(14, FontWeight.SemiBold))

/** A labelled one-line field; the label also names it for accessibility. */
@Composable
private fun Field(label: String, value: String, modifier: Modifier = Modifier, onValue: (String) -> Unit) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The fixed 112 dp label width lines up the text fields of stacked rows in one column.
        Text(label, Modifier.width(112.dp), color = EB.secondary, style = bodyStyle(15))
        BasicTextField(
            value, onValue, Modifier.weight(1f).semantics { contentDescription = label }, singleLine = true,
            textStyle = bodyStyle(15).copy(color = Color.White), cursorBrush = SolidColor(EB.games),
        )
    }
}

/**
 * Keys and labels are paired by index, so the two lists must keep the same length and order.
 */
private val profileKeys = listOf("firstName", "lastName", "phone", "address", "postalCode", "city", "country")
private val profileLabels = listOf("Prénom", "Nom", "Téléphone", "Adresse", "Code postal", "Ville", "Pays")

/** The seven profile fields, loaded from GET me and saved (the changed ones) through saveProfile; a save returns to the profile. */
@Composable
fun PersonalInformation(store: AuthViewModel, onBack: () -> Unit) {
    // Stays null until the load succeeds. The form is drawn only once it is set.
    val account = remember { mutableStateOf<JSONObject?>(null) }
    val original = remember { mutableStateMapOf<String, String>() }
    val values = remember { mutableStateMapOf<String, String>() }
    val error = remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { personalInformationLoadCoroutine(store, profileKeys, account, original, values, error) }
    // Recomputed on each recomposition from the two maps. If city was "Lyon" and is edited to
    // "Paris", this gives {city=Paris}; typing "Lyon" again makes it empty.
    val changed = values.filter { original[it.key] != it.value }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Informations personnelles", Modifier.padding(horizontal = 20.dp), style = displayStyle(28))
        // After a failed load, account stays null, so only the error text and a disabled button
        // appear.
        if (account.value != null) GroupCard {
            profileKeys.forEachIndexed { i, key ->
                if (i > 0) IosDivider(16.dp)
                Field(profileLabels[i], values[key].orEmpty(), Modifier.padding(16.dp)) { values[key] = it }
            }
        }
        error.value?.let { Text(it, Modifier.padding(horizontal = 24.dp), color = EB.danger, style = bodyStyle(14)) }
        Text(
            "Enregistrer",
            Modifier.padding(horizontal = 20.dp).fillMaxWidth().heightIn(min = 50.dp)
                .background(if (changed.isEmpty()) EB.surfaceHigh else EB.games, CircleShape)
                .pressable(changed.isNotEmpty() && !saving, haptic = true) {
                    saving = true; error.value = null
                    scope.launch {
                        try {
                            // Only the changed entries are sent. onBack runs only if saveProfile
                            // returns; on failure the screen stays with its edits and shows the
                            // message.
                            store.saveProfile(JSONObject(changed)); onBack()
                        } catch (e: Exception) { error.value = e.message ?: "Enregistrement impossible. Réessaie." }
                        // saving is reset after either outcome, so a failed save can be retried.
                        saving = false
                    }
                }.wrapContentHeight(),
            color = if (changed.isEmpty()) EB.secondary else EB.bg, style = bodyStyle(16, FontWeight.Bold), textAlign = TextAlign.Center,
        )
    }
}

/** GET me: the account, and each key's value as both the original and the edited value; a failure goes to [error]. */
internal suspend fun personalInformationLoad(
    auth: AuthViewModel, keys: List<String>, account: MutableState<JSONObject?>, original: SnapshotStateMap<String, String>,
    values: SnapshotStateMap<String, String>, error: MutableState<String?>,
) {
    try {
        // A failed request, or a response without an account object (getJSONObject throws), lands
        // in the catch, and the maps stay as they were.
        val loaded = auth.request("me").getJSONObject("account")
        // optString turns a missing key into an empty field rather than an error.
        keys.forEach { original[it] = loaded.optString(it) }
        // The edited map starts equal to the original, so changed is empty and the save button
        // disabled until the user types.
        values.putAll(original)
        // account is set last, so the form appears only after both maps are filled.
        account.value = loaded
    } catch (e: Exception) {
        error.value = e.message ?: "Chargement impossible. Réessaie."
    }
}
