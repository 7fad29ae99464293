package world.earthbet.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import world.earthbet.android.AppTest
import world.earthbet.android.data.FacebookLink

/** The profile tab (UI 5/7): progress, photo, pseudo, personal information, Facebook and sign-out. */
class ProfileTest : AppTest() {
    /** FacebookLink's state outlives the test in this JVM; later tests start unlinked. */
    @After
    fun forgetFacebook() = FacebookLink.reset()

    /**
     * The 'Modifier la photo' text marks the profile as loaded.
     */
    private fun openProfile() {
        openGames()
        tap("Profil")
        find("Modifier la photo")
    }

    /**
     * find waits for the label to show. The field is then located by its content description, and
     * its text is replaced rather than appended to.
     */
    private fun typeIn(label: String, text: String) {
        find(label)
        compose.onNodeWithContentDescription(label).performTextReplacement(text)
    }

    /** GET avatar/{pseudo} (or PUT me/avatar with [jpeg]) on the stand-in; the status. */
    private fun avatar(jpeg: ByteArray? = null) = OkHttpClient().newCall(
        Request.Builder().url(System.getProperty("earthbet.api") + if (jpeg == null) "avatar/${me.pseudo}" else "me/avatar")
            .header("Authorization", "Bearer ${me.token}").method(if (jpeg == null) "GET" else "PUT", jpeg?.toRequestBody()).build()
    ).execute().use { it.code }

    /** Taps "Connecter", then answers the recorded Facebook dialog with [reply] and its state, as the redirect does. */
    private fun facebookAnswers(reply: String) {
        press("Connecter")
        // The redirect has to carry back the state from the dialog's URL, which is read here from
        // the intent of the activity the app started.
        val state = shadowOf(compose.activity.application).nextStartedActivity.data!!.getQueryParameter("state")
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
            compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/fb/#$reply&state=$state")),
        )
    }

    @Test
    fun showsMyProfileAndProgress() {
        // The expected texts fit 500 XP a level: 1234 = 2 × 500 + 234, shown as Niveau 3 and 234 /
        // 500. The 31 is the games count.
        server.store.locked { server.store.users.getValue(me.id).apply { xp = 1234; games = 31; wins = 12 } }
        openProfile()
        find(me.pseudo)
        find("Niveau 3")
        find("234 / 500 XP")
        find("31")
    }

    @Test
    fun uploadsACroppedPhoto() {
        openProfile()
        press("Modifier la photo")
        val activity = compose.activity
        // The photo picker's request is recorded rather than launched; its intent is needed to
        // hand back a result.
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The picker's content Uri serves a PNG written here (ImageDecoder reads it as a stream).
        val file = File(activity.cacheDir, "photo.png").apply { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", this) }
        val uri = Uri.parse("content://photos/1")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Hands back the content Uri as if a photo were picked, which opens the crop screen.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        find("Cadre ta photo")
        tap("Valider")
        find("Supprimer la photo")
        // A 200 from the avatar route shows that the cropped photo reached the server.
        assertEquals(200, avatar())
    }

    @Test
    fun removesMyPhoto() {
        // A few bytes uploaded straight to me/avatar give the profile a photo to remove. A 404
        // afterwards means it is gone.
        avatar(byteArrayOf(1, 2, 3))
        openProfile()
        press("Supprimer la photo")
        gone("Supprimer la photo")
        assertEquals(404, avatar())
    }

    @Test
    fun renamesMyPseudoButNotToATakenOne() {
        openProfile()
        typeIn("Pseudo", "${me.pseudo}x")
        // Renommer is expected to disappear once the new pseudo is saved, and the server is then
        // asked for it.
        press("Renommer")
        gone("Renommer")
        assertEquals("${me.pseudo}x", api("me").getJSONObject("account").getString("pseudo"))
        typeIn("Pseudo", "Lina")
        press("Renommer")
        find("Ce pseudo est déjà pris.")
    }

    @Test
    fun savesPersonalInformationAndShowsARefusal() {
        openProfile()
        press("Informations personnelles")
        typeIn("Prénom", "Camille")
        typeIn("Nom", "Martin")
        press("Enregistrer")
        find("Camille Martin")
        press("Informations personnelles")
        typeIn("Téléphone", "pas un numéro")
        press("Enregistrer")
        find("Ce numéro de téléphone n'est pas valide.")
    }

    @Test
    fun connectsFacebook() {
        openProfile()
        facebookAnswers("access_token=jeton")
        find("Compte lié")
        find("5")
    }

    @Test
    fun aRefusedFacebookDialogShowsNothing() {
        openProfile()
        // A refused dialog leaves the Connecter button in place and shows no error.
        facebookAnswers("error=access_denied")
        find("Connecter")
        gone("Connexion Facebook impossible.")
    }

    @Test
    fun disconnectsFacebook() {
        // Linked through the API first, so the profile opens already linked.
        api("me/facebook", "POST", JSONObject().put("accessToken", "jeton"))
        openProfile()
        press("Dissocier")
        find("Connecter")
        assertFalse(api("me/facebook").getBoolean("linked"))
    }

    @Test
    fun signsOutFromTheProfile() {
        openProfile()
        press("Se déconnecter")
        gone("Modifier la photo")
        // A throw from api is taken as the server refusing the old token.
        until { runCatching { api("me") }.isFailure }
    }
}
