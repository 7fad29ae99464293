package world.earthbet.android.ui

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import world.earthbet.android.stub.StandInQuiz

class MatchesTest : LiveTest() {
    private val questions = StandInQuiz.questions

    /** Taps answer [choice] of question [i] once it shows. */
    private fun answer(i: Int, choice: Int) = tap(questions[i].choices[choice])

    @Test fun quizFromCountdownToResults() {
        room(rounds = 2)
        games(lobby = true)
        tap("Lancer la partie")
        find("La partie commence")
        find(questions[0].text, timeout = 30_000)
        answer(0, questions[0].answer)
        find("Bonne réponse")
        find(questions[1].text)
        // (answer + 1) % 4 is always one of the three wrong choices out of four. For example, an
        // answer of 3 gives choice 0.
        answer(1, (questions[1].answer + 1) % 4)
        find("Raté")
        find("1 / 2 bonnes réponses")
        find("Retour au salon")
    }

    @Test fun quizTimeUpIsTooSlow() {
        room(rounds = 1, seconds = 10)
        games(lobby = true)
        tap("Lancer la partie")
        find("Trop lent", timeout = 30_000)
        find("0 / 1 bonnes réponses")
    }

    @Test fun quizAnswerSurvivesAReconnection() {
        // The guest never answers, so the reveal waits for the time to run out.
        val code = room(rounds = 1, seconds = 10)
        api("rooms/$code/join", "POST", JSONObject(), signUp().token)
        games(lobby = true)
        tap("Lancer la partie")
        find(questions[0].text, timeout = 30_000)
        answer(0, questions[0].answer)
        find("Réponse verrouillée · en attente des autres")
        // Sent to the background and back, the app drops its socket and connects again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        find("Connexion rétablie. La prochaine question arrive.")
        find("Bonne réponse", timeout = 30_000)
    }

    @Test fun rematchAfterAQuickMatch() {
        games()
        api("matchmaking", "POST", JSONObject().put("gameId", "quizbet").put("players", 2))
        // A quick match of two runs eight questions here, all answered right, which gives 8 / 8
        // and the win.
        repeat(8) { i -> find(questions[i].text, timeout = 30_000); answer(i, questions[i].answer) }
        find("Victoire !")
        find("8 / 8 bonnes réponses")
        tap("Revanche")
        find("La partie commence")
    }

    @Test fun leaveAMatchBackToTheRoom() {
        room()
        games(lobby = true)
        tap("Lancer la partie")
        find("Quitter la partie", timeout = 30_000).performClick()
        tap("Quitter")
        find("CODE DU SALON")
        until { !mine()!!.getBoolean("playing") }
        find("Lancer la partie")
    }

    @Test fun impostorMatch() {
        room("intrubet", rounds = 1)
        games(lobby = true)
        tap("Lancer la partie")
        find("Ton indice", timeout = 30_000)
        tap("Voir mon mot")
        find("Poire")
        find("Tu es l'Imposteur.")
        type("Ton indice, sans révéler ton mot", "Une poire")
        tap("Envoyer mon indice")
        find("Ton indice ne doit pas contenir ton mot.")
        find("Une poire").performTextClearance()
        type("Ton indice, sans révéler ton mot", "Verger")
        tap("Envoyer mon indice")
        find("Qui est l'imposteur ?")
        find("Toi").assertIsNotSelected()
        tap("Lina")
        find("Le dernier mot")
        type("Le mot des civils", "pomme")
        tap("Deviner")
        find("Le verdict")
        find("Manche terminée")
        find("L'imposteur l'emporte.")
        find("Victoire !")
        assertEquals(false, mine()!!.getBoolean("playing"))
    }
}
