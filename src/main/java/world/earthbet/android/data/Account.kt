/*
 * Holds one backend account and derives display values from it: a full name, how complete the
 * seven-field profile is, and a label for the sign-in provider. The companion builds it from a
 * JSON object.
 */
package world.earthbet.android.data

import org.json.JSONObject

/** Compte renvoyé par le backend. */
data class Account(
    val id: String,
    val pseudo: String,
    val email: String,
    val firstName: String = "",
    val lastName: String = "",
    val provider: String = "email",
    val isTest: Boolean = false,
    val phone: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = "",
    val country: String = ""
) {
    /**
     * trim drops the joining space when a part is empty, e.g. "Ana" and "" give "Ana".
     */
    val fullName: String
        get() = "$firstName $lastName".trim()

    /** Champs de profil. */
    val profileFields: List<String>
        get() = listOf(firstName, lastName, phone, address, postalCode, city, country)

    val filledProfileFields: Int
        get() = profileFields.count { it.isNotBlank() }
    /**
     * True only when all seven fields are non-blank, so a field of spaces counts as missing.
     */
    val isProfileComplete: Boolean
        get() = filledProfileFields == profileFields.size

    /**
     * Any other provider value, unknown ones included, shows as "e-mail".
     */
    val providerLabel: String
        get() = when (provider) {
            "google" -> "Google"
            "apple" -> "Apple"
            else -> "e-mail"
        }

    companion object {
        /**
         * getString throws JSONException when "id" or "pseudo" is missing, while the opt calls
         * fall back to defaults.
         */
        fun from(json: JSONObject) = Account(
            id = json.getString("id"),
            pseudo = json.getString("pseudo"),
            email = json.optString("email"),
            firstName = json.optString("firstName"),
            lastName = json.optString("lastName"),
            provider = json.optString("provider", "email"),
            isTest = json.optBoolean("isTest"),
            phone = json.optString("phone"),
            address = json.optString("address"),
            postalCode = json.optString("postalCode"),
            city = json.optString("city"),
            country = json.optString("country")
        )
    }
}
