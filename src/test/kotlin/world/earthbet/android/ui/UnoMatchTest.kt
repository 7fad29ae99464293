package world.earthbet.android.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.robolectric.annotation.Config
import world.earthbet.android.AppTest
import world.earthbet.android.stub.StandInUno

/** The UNO match on the stand-in, landscape as MatchScreen turns it. Deal orders: the first discard, then my seven, Lina's seven, the pile. */
@Config(qualifiers = "+land")
class UnoMatchTest : AppTest() {
    private val uno get() = server.store.engines["unobet"] as StandInUno

    /**
     * Fifteen cards: the discard 5/0, my seven, then the opponent's seven, which are six skips and
     * a 4. After my 5 Jade the opponent plays them out and wins, which the results tests rely on.
     */
    private val linaWins = arrayOf("5/0", "5/1", "9/2", "1/3", "1/3", "2/3", "2/3", "3/3",
        "skip/1", "skip/1", "skip/2", "skip/2", "skip/3", "skip/3", "4/3")

    /**
     * Order, pace and bluff time are set on the engine before the room starts, so this match's
     * deal uses them.
     */
    private fun start(players: Int, vararg order: String, rules: List<String> = emptyList(), pace: Long = 300, rounds: Int = 1) {
        uno.order = order.toList(); uno.pace = pace; uno.bluffMillis = 60_000
        openGames()
        gone("Connexion au serveur…")
        val room = api("rooms", "POST", JSONObject().put("gameId", "unobet").put("maxPlayers", players)
            .put("settings", JSONObject().put("rounds", rounds).put("seconds", 600).put("rules", JSONArray(rules))))
        api("rooms/${room.getJSONObject("room").getString("code")}/start", "POST", JSONObject())
        see("DÉFAUSSE")
    }

    private fun see(text: String) = find(text, timeout = 20_000)
    private fun hit(text: String) { see(text).performClick(); compose.waitForIdle() }
    /**
     * Counts nodes whose description contains 'Jouer' followed by the name. With no name, that is
     * every card in the hand.
     */
    private fun cards(name: String = "") = compose.onAllNodesWithContentDescription("Jouer $name", substring = true).fetchSemanticsNodes().size
    private fun hand(n: Int) = compose.waitUntil(20_000) { cards() == n }

    @Test
    fun tableShowsHandSeatsAndPiles() {
        start(4, "8/0", "3/0")
        // 79 is the pile left after the discard and four hands of seven.
        listOf("Lina", "Marco", "Sacha", "Pioche, 79 cartes", "Jouer 3 Corail", "À TOI").forEach { see(it) }
        hand(7)
    }

    @Test
    fun playsOnlyAPlayableCard() {
        start(2, "8/0", "3/0", "5/1", pace = 60_000)
        // 5 Jade, 5/1, matches neither the value nor the colour of the discard 8/0, so the tap is
        // refused. 3 Corail, 3/0, shares the discard's colour and is played.
        hit("Jouer 5 Jade")
        hit("Jouer 3 Corail")
        hand(6)
        compose.waitUntil(20_000) { cards("3 Corail") == 0 }
        see("Jouer 5 Jade")
    }

    @Test
    fun drawsThenKeepsOrPlaysTheDrawnCard() {
        // None of my seven fits 8/0, so the first draw, 1/0, is kept, giving 8 cards. The
        // opponent's only fit is 9/0. The second draw, 2/0, can then be played while 1 Corail
        // waits disabled, which leaves 8.
        start(2, "8/0", "1/1", "2/1", "3/1", "4/1", "5/1", "6/1", "7/2", "9/0", "1/3", "2/3", "3/3", "4/3", "5/3", "6/3", "1/0", "2/0")
        see("PIOCHE")
        hit("Piocher")
        hit("Garder")
        see("À TOI")
        hand(8)
        hit("Piocher")
        see("JOUE-LA OU GARDE-LA")
        compose.onNodeWithContentDescription("Jouer 1 Corail").assertIsNotEnabled()
        hit("Jouer")
        compose.waitUntil(20_000) { cards("2 Corail") == 0 }
        hand(8)
    }

    @Test
    fun stacksDrawCardsUnderTheStackRule() {
        start(2, "5/1", "draw2/1", "7/3", "3/0", "3/0", "4/0", "4/0", "6/0", "draw2/3", "1/2", "1/2", "2/2", "2/2", "8/2", "8/2",
            rules = listOf("stack"))
        hit("Jouer +2 Jade")
        see("+4 : cumule ou pioche")
        compose.onNodeWithContentDescription("Jouer 7 Or").assertIsNotEnabled()
        hit("Piocher +4")
        hand(10)
    }

    @Test
    fun picksAColourAfterAWild() {
        start(2, "8/0", "wild", pace = 60_000)
        hit("Jouer Joker")
        hit("Couleur Violet")
        gone("Choisis une couleur")
        see("Violet")
    }

    @Test
    fun callsOneAtOneCardAndCountersLina() {
        start(2, "5/0", "skip/0", "skip/0", "skip/1", "skip/1", "skip/2", "skip/2", "4/3",
            "skip/3", "skip/3", "draw2/3", "draw2/3", "draw2/1", "reverse/1", "0/0", "1/1")
        // With two seats, each skip keeps the turn, so the hand goes from 7 down to 1, checked
        // after each play as 6 - i.
        listOf("Corail", "Corail", "Jade", "Jade", "Violet", "Violet").forEachIndexed { i, c -> hit("Jouer Passe $c"); hand(6 - i) }
        hit("ONE !")
        see("DERNIÈRE CARTE")
        hit("Piocher")
        hit("Contre !")
        see("3 cartes")
    }

    @Test
    fun sendsAReactionToASeat() {
        start(2, pace = 60_000)
        hit("Lina")
        hit("🔥")
        gone("Réagir à Lina")
        see("🔥")
    }

    @Test
    fun accusesAnHonestDrawAndTakesFour() {
        start(2, "5/0", "5/1", "1/2", "2/2", "3/2", "4/2", "6/2", "7/2", "1/0", "2/0", "3/0", "4/0", "6/0", "7/0", "8/0", "9/3",
            rules = listOf("bluff"))
        hit("Jouer 5 Jade")
        hit("Accuser Lina")
        see("ACCUSATION À TORT")
        see("+4 cartes pour toi")
        // The opponent holds nothing that fits 5 Jade and draws honestly. Six cards remain after
        // my play, and the wrong accusation adds four, making 10.
        hand(10)
    }

    @Test
    fun heistsLinaWhoTakesTheSmallerHand() {
        start(2, "5/0", "draw2/0", rules = listOf("heist"), pace = 60_000)
        hit("Jouer +2 Corail")
        see("9 cartes")
        hit("Braquage")
        hit("Braquer Lina")
        // +2 Corail leaves me six cards and the opponent nine. The heist gives me her nine.
        hand(9)
    }

    @Test
    fun duelsLinaAtHerLastBreath() {
        start(2, "5/0", "5/1", "9/2", "1/3", "1/3", "2/3", "2/3", "3/3",
            "skip/1", "skip/1", "skip/2", "skip/2", "skip/3", "reverse/3", "3/0", rules = listOf("breath"))
        hit("Jouer 5 Jade")
        see("Duel !")
        uno.pace = 60_000
        hit("Duel !")
        hit("Défier Lina")
        see("+3 cartes pour Lina")
        see("Pioche, 90 cartes")
    }

    @Test
    fun opensTheRules() {
        // heist#2 turns the heist on twice. bluff is not listed, so it shows as inactive.
        start(2, rules = listOf("heist#2"), pace = 60_000)
        hit("Règles")
        see("Le Bluff · inactive")
        see("Le Braquage · 2 fois")
        hit("Fermer")
        gone("Le Bluff · inactive")
    }

    @Test
    fun showsTheResultsWhenLinaEmptiesHerHand() {
        start(2, *linaWins)
        hit("Jouer 5 Jade")
        see("2e place")
        see("+70 XP")
        see("18")
    }

    @Test
    fun dealsAgainWhileRoundsRemain() {
        // With two rounds, the opponent's win ends round 1 and a new hand of seven is dealt.
        start(2, *linaWins, rounds = 2)
        see("Manche 1/2")
        hit("Jouer 5 Jade")
        see("Manche 2/2")
        hand(7)
    }

    @Test
    fun leavesTheMatch() {
        start(2, pace = 60_000)
        hit("Quitter la partie")
        hit("Quitter")
        gone("DÉFAUSSE")
    }
}
