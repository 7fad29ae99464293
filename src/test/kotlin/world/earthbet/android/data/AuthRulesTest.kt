/*
 * Checks the sign-up and birth-date rules against a fixed today, so each outcome depends only on
 * the dates given and never on the real clock.
 */
package world.earthbet.android.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthRulesTest {
    private val today = LocalDate.of(2025, 6, 15)
    private val adult = LocalDate.of(2000, 1, 1)

    /**
     * Each call fixes one more field than the one before, so the assertions prove the check order:
     * pseudo, then e-mail, then password length, then birth date present; null means every field
     * passes.
     */
    @Test fun signUpStopsAtTheFirstBadField() {
        assertEquals("Le pseudo doit faire 3 à 20 caractères : lettres, chiffres, point ou tiret bas.",
            AuthValidation.signUp("a b", "nope", "court", null, today))
        assertEquals("Cette adresse e-mail n'est pas valide.", AuthValidation.signUp("Zoé.b_1", "zoe@", "court", null, today))
        assertEquals("Le mot de passe doit faire au moins 8 caractères.", AuthValidation.signUp("Zoé.b_1", "zoe@test.fr", "1234567", null, today))
        assertEquals("Choisis ta date de naissance.", AuthValidation.signUp("Zoé.b_1", "zoe@test.fr", "12345678", null, today))
        assertNull(AuthValidation.signUp("Zoé.b_1", "zoe@test.fr", "12345678", adult, today))
    }

    @Test fun birthDateNeedsThirteenCompletedYears() {
        assertEquals("Choisis ta date de naissance.", BirthDatePolicy.error(today.plusDays(1), today))
        // Thirteen years back plus one day puts the thirteenth birthday tomorrow, so the age
        // message shows; exactly thirteen years back passes, and a date after today is treated as
        // no date at all.
        assertEquals("Tu dois avoir au moins 13 ans pour créer un compte.", BirthDatePolicy.error(today.minusYears(13).plusDays(1), today))
        assertNull(BirthDatePolicy.error(today.minusYears(13), today))
    }
}
