// A stand-in of the game's server (not the real one), used by tests and the start command: the impostor's play.
package world.earthbet.android.stub

import java.text.Normalizer
import org.json.JSONObject

/**
 * The impostor: each round deals a pair of words from a fixed list, the impostor's word to seat (round - 1) mod n and
 * the civil word to the others. Alive seats give a clue in turn, then vote; the seat with the most votes is out. An
 * impostor voted out gets a last guess at the civil word; a civil voted out starts another turn of clues, unless only
 * two seats are left (the impostor wins). Then the verdict, the round's end and the next round, or the match's end.
 * Turns last `seconds`; the verdict and the round's end `seconds` × 100 ms. Stand-in players (and players who left)
 * play at once: a clue, a vote for the first other seat alive, the impostor's own word as guess.
 */
object StandInIntru : MatchEngine {
    class Words(val theme: String, val civil: String, val intru: String)

    val pairs = listOf(Words("Fruits", "Pomme", "Poire"), Words("Boissons", "Café", "Thé"), Words("Animaux", "Chat", "Tigre"))

    private class Game(n: Int) {
        var round = 0; var cycle = 1; var phase = "waiting"; var speaker = -1; var impostor = 0; var key = ""; var deadline = 0L
        var alive = BooleanArray(n); val score = IntArray(n); var civilsWon = false; var xp = JSONObject()
        val clues = mutableListOf<Pair<Int, String>>(); val votes = LinkedHashMap<Int, Int>(); var guess: Pair<Int, String?>? = null
        val words get() = pairs[(round - 1) % pairs.size]
        fun word(seat: Int) = if (seat == impostor) words.intru else words.civil
    }

    private fun bot(m: StandInMatch, seat: Int) = m.isStandIn(seat) || m.players[seat].id in m.left
    private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").trim().lowercase()

    override fun start(match: StandInMatch) {
        match.data = Game(match.players.size)
        match.later(match.seconds * 100L) { deal(match, match.data as Game) }
    }

    private fun deal(m: StandInMatch, g: Game) {
        g.round += 1; g.cycle = 1; g.impostor = (g.round - 1) % m.players.size
        g.alive = BooleanArray(m.players.size) { true }; g.clues.clear(); g.votes.clear(); g.guess = null
        g.phase = "clues"; g.speaker = 0
        settle(m)
    }

    /** The next alive speaker of this turn of clues, or the vote. */
    private fun nextSpeaker(g: Game) {
        g.speaker = (g.speaker + 1 until g.alive.size).firstOrNull { g.alive[it] } ?: -1
        if (g.speaker < 0) { g.phase = "vote"; g.votes.clear() }
    }

    private fun tally(m: StandInMatch, g: Game) {
        val out = g.votes.values.groupingBy { it }.eachCount().entries.sortedBy { it.key }.maxByOrNull { it.value }?.key ?: -1
        if (out >= 0) g.alive[out] = false
        when {
            out == g.impostor -> { g.phase = "guess"; g.guess = out to null }
            g.alive.count { it } <= 2 -> verdict(m, g, false)
            else -> { g.cycle += 1; g.phase = "clues"; g.speaker = -1; nextSpeaker(g) }
        }
    }

    private fun verdict(m: StandInMatch, g: Game, civilsWon: Boolean) {
        g.civilsWon = civilsWon; g.phase = "reveal"
        m.players.indices.forEach { if ((it == g.impostor) != civilsWon) g.score[it] += if (civilsWon) 1 else 2 }
    }

    /** Plays the stand-in players' moves until a player has to act, starts the timer of a new turn, and syncs. */
    private fun settle(m: StandInMatch) {
        val g = m.data as Game
        while (true) when {
            g.phase == "clues" && bot(m, g.speaker) -> { g.clues += g.speaker to "${g.word(g.speaker).length} lettres"; nextSpeaker(g) }
            g.phase == "vote" -> {
                g.alive.indices.filter { g.alive[it] && it !in g.votes && bot(m, it) }
                    .forEach { v -> g.votes[v] = g.alive.indices.first { it != v && g.alive[it] } }
                if (g.alive.indices.any { g.alive[it] && it !in g.votes }) break
                tally(m, g)
            }
            g.phase == "guess" && bot(m, g.guess!!.first) -> { g.guess = g.impostor to g.words.intru; verdict(m, g, true) }
            else -> break
        }
        val key = "${g.round}/${g.phase}/${g.cycle}/${g.speaker}"
        if (key != g.key) {
            g.key = key
            val millis = if (g.phase == "reveal" || g.phase == "roundOver") m.seconds * 100L else m.seconds * 1000L
            g.deadline = System.currentTimeMillis() + millis
            m.later(millis) { if (g.key == key) timeout(m, g) }
        }
        m.sync()
    }

    private fun timeout(m: StandInMatch, g: Game) {
        when (g.phase) {
            "clues" -> nextSpeaker(g)
            "vote" -> tally(m, g)
            "guess" -> verdict(m, g, true)
            "reveal" -> g.phase = "roundOver"
            "roundOver" -> if (g.round < m.settings.optInt("rounds", 2)) return deal(m, g) else {
                g.phase = "matchOver"
                g.xp = m.finish(m.players.indices.sortedByDescending { g.score[it] }.map { m.players[it].id })
            }
        }
        settle(m)
    }

    override fun frame(match: StandInMatch, seat: Int, frame: JSONObject) {
        val g = match.data as Game
        val text = frame.optString("text").trim().take(80)
        when (frame.optString("type")) {
            "intru_clue" -> if (g.phase == "clues" && g.speaker == seat && text.isNotEmpty()) {
                if (norm(g.word(seat)) in norm(text)) return match.send(seat, obj("kind" to "notice", "text" to "Ton indice ne doit pas contenir ton mot."))
                g.clues += seat to text; nextSpeaker(g)
            } else return
            "intru_vote" -> {
                val target = frame.optInt("seat", -1)
                if (g.phase != "vote" || !g.alive[seat] || seat in g.votes || target == seat || g.alive.getOrNull(target) != true) return
                g.votes[seat] = target
            }
            "intru_guess" -> if (g.phase == "guess" && g.guess == (seat to null) && text.isNotEmpty()) {
                g.guess = seat to text; verdict(match, g, norm(text) != norm(g.words.civil))
            } else return
            else -> return
        }
        settle(match)
    }

    override fun left(match: StandInMatch, seat: Int) { if ((match.data as Game).round > 0) settle(match) }

    override fun state(match: StandInMatch, seat: Int): JSONObject {
        val g = match.data as Game
        if (g.round == 0) return obj("phase" to "waiting", "me" to seat)
        val shown = g.phase == "reveal" || g.phase == "roundOver" || g.phase == "matchOver"
        fun role(i: Int) = if (i == g.impostor) "intrus" else "civil"
        return obj("phase" to g.phase, "me" to seat, "speaker" to g.speaker, "cycle" to g.cycle, "round" to g.round,
            "rounds" to match.settings.optInt("rounds", 2), "left" to ((g.deadline - System.currentTimeMillis()) / 1000.0).coerceAtLeast(0.0),
            "pairThemeLabel" to g.words.theme, "role" to role(seat), "word" to g.word(seat), "voted" to g.votes[seat],
            "seats" to match.players.mapIndexed { i, p ->
                obj("seat" to i, "userId" to p.id, "name" to p.pseudo, "alive" to g.alive[i], "voted" to (i in g.votes), "score" to g.score[i])
                    .apply { if (shown || !g.alive[i]) put("role", role(i)) }
            },
            "clues" to g.clues.map { obj("seat" to it.first, "text" to it.second) }, "votes" to g.votes.keys.map { obj("from" to it) },
            "guess" to g.guess?.let { obj("seat" to it.first, "text" to it.second) },
            "theyWord" to g.words.intru.takeIf { shown }, "wordCivil" to g.words.civil.takeIf { shown }, "wordIntru" to g.words.intru.takeIf { shown },
            "result" to obj("civil" to if (g.civilsWon) "Les civils ont démasqué l'imposteur." else "L'imposteur l'emporte.").takeIf { shown },
            "ranking" to match.players.indices.sortedByDescending { g.score[it] }.map { match.players[it].id }, "xp" to g.xp.optInt(match.players[seat].id))
    }
}
