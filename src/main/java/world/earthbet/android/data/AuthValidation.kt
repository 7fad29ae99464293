package world.earthbet.android.data

import android.util.Patterns
import java.time.LocalDate

/**
 * Contrôle des identifiants côté client.
 */
object AuthValidation {

    /** Ce qu'un pseudo peut être : 3 à 20 lettres, chiffres, points ou tirets bas. */
    val pseudoPattern = Regex("[\\p{L}\\p{N}._]{3,20}")

    /** Renvoie le message d'erreur, ou `null` si l'inscription peut partir. */
    fun signUp(
        pseudo: String,
        email: String,
        password: String,
        birthDate: LocalDate?,
        today: LocalDate = LocalDate.now()
    ): String? {
        // \p{L} and \p{N} accept any Unicode letter or digit, so accented pseudos pass.
        if (!pseudo.matches(pseudoPattern)) {
            return "Le pseudo doit faire 3 à 20 caractères : lettres, chiffres, point ou tiret bas."
        }
        // Checks stop at the first failure, so only one message is returned.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return "Cette adresse e-mail n'est pas valide."
        }
        if (password.length < 8) {
            return "Le mot de passe doit faire au moins 8 caractères."
        }
        return BirthDatePolicy.error(birthDate, today)
    }
}
