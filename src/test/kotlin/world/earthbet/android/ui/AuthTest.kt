/*
 * UI tests of the sign-in and sign-up screens through AppTest's find, tap and gone helpers,
 * starting signed out. Users come from AppTest's signUp, which returns a pseudo and a token; the
 * sign-in tests rely on that user's e-mail being the pseudo at exemple.fr.
 */
package world.earthbet.android.ui

import world.earthbet.android.AppTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign-up, sign-in, their errors, the account sheet and sign-out, from a signed-out start. */
class AuthTest : AppTest() {
    override val signedIn = false

    /**
     * Finds the field by its label text and types into it; performTextInput appends to whatever
     * the field already holds.
     */
    private fun type(label: String, text: String) = find(label).performTextInput(text)

    private fun signIn(identifier: String, password: String = "motdepasse") {
        type("E-mail ou pseudo", identifier)
        type("Mot de passe", password)
        tap("Se connecter")
    }

    @Test fun signsUp() {
        tap("Pas encore de compte ? Inscris-toi")
        type("Pseudo", "Nouvelle")
        type("E-mail", "Nouvelle@Exemple.fr")
        type("Mot de passe", "motdepasse")
        type("Date de naissance (JJ/MM/AAAA)", "09/04/2001")
        tap("Créer mon compte")
        find("Salut Nouvelle")
    }

    @Test fun signsInWithEmail() {
        val u = signUp()
        signIn("${u.pseudo}@exemple.fr")
        find("Salut ${u.pseudo}")
    }

    @Test fun signsInWithPseudoShowsTheAccountThenSignsOut() {
        val u = signUp()
        // The names are set over the API before signing in, so the account sheet has to show what
        // the server holds.
        api("me/profile", "PATCH", JSONObject().put("firstName", "Ada").put("lastName", "Lovelace"), u.token)
        signIn(u.pseudo)
        tap("Mon compte")
        find(u.pseudo)
        find("Ada Lovelace")
        find("${u.pseudo}@exemple.fr")
        find("Connecté avec e-mail")
        tap("Se déconnecter")
        find("Se connecter")
    }

    @Test fun showsErrorsAndClearsThemOnEdit() {
        val u = signUp()
        signIn(u.pseudo, "mauvais!")
        find("Identifiant ou mot de passe incorrect.")
        // A sign-in error offers no retry of the session's restore.
        assertTrue(compose.onAllNodesWithText("Réessayer").fetchSemanticsNodes().isEmpty())
        // Appending a single character counts as an edit, which must clear the shown error.
        type("Mot de passe", "x")
        gone("Identifiant ou mot de passe incorrect.")
        tap("Pas encore de compte ? Inscris-toi")
        type("Pseudo", "Fevrier")
        type("E-mail", "fevrier@exemple.fr")
        // The 31st of February is no real date, so it counts as missing and the birth-date message
        // is expected. Because the rules check the password first, this relies on the text typed
        // on the sign-in form (mauvais! plus x, 9 characters) staying in the password field.
        type("Date de naissance (JJ/MM/AAAA)", "31/02/2000")
        tap("Créer mon compte")
        find("Choisis ta date de naissance.")
    }
}
