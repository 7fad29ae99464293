/*
 * Draws one column whose fields depend on the signUp toggle. Field values live in saveable state
 * and every edit goes through the edit wrapper; the main button parses the birth date before
 * handing everything to vm.authenticate. While auth.busy is true the fields, the mode link and the
 * button are disabled.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import world.earthbet.android.data.AuthState
import world.earthbet.android.data.AuthValidation
import world.earthbet.android.data.AuthViewModel

/**
 * "uuuu" with the strict resolver rejects dates that do not exist: "29/02/2023" fails to parse
 * while "29/02/2024" gives a LocalDate.
 */
private val birthFormat = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)

/**
 * Sign-in (e-mail or pseudo, password) and sign-up (pseudo, e-mail, password, birth date) through
 * vm.authenticate. Any edit clears the shown error; an error already there when the screen opens
 * comes from restoring the session, and offers a retry. The entrance waits for the intro
 * ([deferIntro]) like the hub's.
 */
@Composable
fun AuthScreen(auth: AuthState, vm: AuthViewModel, deferIntro: Boolean) {
    // These survive rotation and process recreation, so a half-typed form is kept; the sign-in
    // identifier and the sign-up e-mail are separate fields.
    var signUp by rememberSaveable { mutableStateOf(false) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var pseudo by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var birth by rememberSaveable { mutableStateOf("") }
    // Plain remember: after recreation the pseudo's icon stays empty until the next edit.
    val pseudoState = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Read only on first composition, so it marks an error present on opening, which is the
    // restore case; later errors do not set it.
    var restoreFailed by remember { mutableStateOf(auth.error != null) }
    // Curried, so each field passes only its setter: edit { pseudo = it } returns the (String) ->
    // Unit that OutlinedTextField calls.
    val edit = { set: (String) -> Unit -> { v: String -> set(v); vm.clearError() } }
    val open = !auth.busy
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Indices 0 to 3 order the staggered entrance of brand, title, fields and buttons.
        Brand(Modifier.cascadeIn(0, deferIntro))
        DottedTitle(if (signUp) "Crée ton compte" else "Bon retour", Modifier.padding(vertical = 16.dp).cascadeIn(1, deferIntro), large = true)
        Column(Modifier.cascadeIn(2, deferIntro), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (signUp) {
                // The pseudo's rule is checked as it is typed (the server answers for its availability).
                AuthField("Pseudo", pseudo, open, KeyboardType.Text, { PseudoStateIcon(pseudoState) }, edit {
                    pseudo = it
                    // A blank pseudo clears the icon; otherwise the trimmed text is paired with
                    // "free" if it matches pseudoPattern, else "problem".
                    pseudoState.value = it.trim().takeIf(String::isNotEmpty)?.let { p ->
                        if (p.matches(AuthValidation.pseudoPattern)) "free" to p else "problem" to p
                    }
                })
                AuthField("E-mail", email, open, KeyboardType.Email, onValueChange = edit { email = it })
            } else {
                AuthField("E-mail ou pseudo", identifier, open, KeyboardType.Email, onValueChange = edit { identifier = it })
            }
            AuthField("Mot de passe", password, open, KeyboardType.Password, onValueChange = edit { password = it })
            // The birth date is typed as text and only parsed when the button is pressed.
            if (signUp) AuthField("Date de naissance (JJ/MM/AAAA)", birth, open, KeyboardType.Number, onValueChange = edit { birth = it })
        }
        // The retry link only shows alongside an error while restoreFailed is still true.
        auth.error?.let {
            Text(it, color = EB.danger, style = bodyStyle(14, FontWeight.Medium))
            if (restoreFailed) Text("Réessayer", Modifier.pressable { vm.restore() }, color = EB.bright, style = bodyStyle(15, FontWeight.SemiBold))
        }
        Column(Modifier.cascadeIn(3, deferIntro), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            AuthButton(if (signUp) "Créer mon compte" else "Se connecter", AuthStyle.Primary, auth.busy) {
                // Any submit hides the retry link for good, since restoreFailed is never set back
                // to true here.
                restoreFailed = false
                // Blank or malformed text becomes null, so sign-in always passes null and an
                // invalid sign-up date reaches authenticate as null.
                val date = runCatching { LocalDate.parse(birth.trim(), birthFormat) }.getOrNull()
                // The e-mail field is sent on sign-up and the identifier on sign-in; pseudo is
                // passed in both modes.
                vm.authenticate(signUp, if (signUp) email else identifier, password, pseudo, date)
            }
            // Switching mode clears the error but keeps every field's text.
            Text(
                if (signUp) "Déjà un compte ? Connecte-toi" else "Pas encore de compte ? Inscris-toi",
                Modifier.fillMaxWidth().pressable(enabled = open) { signUp = !signUp; vm.clearError() },
                color = EB.secondary, style = bodyStyle(15, FontWeight.Medium), textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun AuthField(
    label: String, value: String, enabled: Boolean, type: KeyboardType,
    trailing: (@Composable () -> Unit)? = null, onValueChange: (String) -> Unit,
) {
    // Password fields are masked; all fields are single-line with the keyboard matching type.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, trailingIcon = trailing,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type), singleLine = true, shape = RoundedCornerShape(16.dp),
    )
}

/** A full-width pill in one of the three auth styles; busy swaps the label for a spinner. */
@Composable
private fun AuthButton(label: String, style: AuthStyle, busy: Boolean, onClick: () -> Unit) {
    // Only Primary is used in this screen; Apple and Google map to their own fill and ink.
    val (fill, ink) = when (style) {
        AuthStyle.Apple -> Color.White to Color.Black
        AuthStyle.Google -> EB.surfaceHigh to Color.White
        AuthStyle.Primary -> EB.bright to EB.bg
    }
    Box(
        Modifier.fillMaxWidth().height(54.dp).background(fill, CircleShape).pressable(enabled = !busy, haptic = true, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner takes the ink colour so it stays visible on the fill; the pressable is
        // disabled meanwhile, so repeated taps send nothing.
        if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = ink, strokeWidth = 2.dp)
        else Text(label, color = ink, style = bodyStyle(17, FontWeight.SemiBold))
    }
}
