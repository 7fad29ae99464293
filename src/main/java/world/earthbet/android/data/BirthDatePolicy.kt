package world.earthbet.android.data

import java.time.LocalDate
import java.time.Period

/**
 * Règle d'âge minimum à l'inscription. Pur Kotlin : aucun import Android,
 * donc testable dans une JVM normale.
 */
object BirthDatePolicy {

    /** Âge minimum pour créer un compte. */
    private const val MINIMUM_AGE = 13

    /**
     * Renvoie le message d'erreur, ou `null` si la date convient.
     * Une date absente ou future est refusée.
     */
    fun error(birthDate: LocalDate?, today: LocalDate = LocalDate.now()): String? {
        // A future date gets the same message as a missing one.
        val date = birthDate?.takeIf { it <= today } ?: return "Choisis ta date de naissance."
        // Counts completed years only: the day before the 13th birthday gives 12, so signup is
        // refused.
        val age = Period.between(date, today).years
        return if (age < MINIMUM_AGE) {
            "Tu dois avoir au moins $MINIMUM_AGE ans pour créer un compte."
        } else null
    }
}
