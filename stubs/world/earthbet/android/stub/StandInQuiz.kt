// A stand-in of the game's server (not the real one), used by tests and the start command: the quiz's play.
package world.earthbet.android.stub

import org.json.JSONObject

/**
 * The quiz: `rounds` questions from a fixed list, each open `seconds` (from the match settings); it is revealed once
 * every player still in the match answered or the time is up, then the next one follows after [pause] ms. A right
 * answer gains 500 plus up to 500 for speed. Stand-in players answer the first choice at once.
 */
object StandInQuiz : MatchEngine {
    class Question(val category: String, val text: String, val choices: List<String>, val answer: Int)

    val questions = listOf(
        Question("Géographie", "Quelle est la capitale de l'Australie ?", listOf("Sydney", "Canberra", "Melbourne", "Perth"), 1),
        Question("Sciences", "Quelle planète est la plus proche du Soleil ?", listOf("Vénus", "Mars", "Mercure", "Jupiter"), 2),
        Question("Histoire", "En quelle année a eu lieu la prise de la Bastille ?", listOf("1789", "1815", "1848", "1914"), 0),
        Question("Nature", "Combien de pattes a une araignée ?", listOf("Six", "Huit", "Dix", "Douze"), 1),
        Question("Culture", "Qui a peint La Joconde ?", listOf("Michel-Ange", "Raphaël", "Léonard de Vinci", "Botticelli"), 2),
        Question("Sport", "Combien de joueurs compte une équipe de football sur le terrain ?", listOf("Onze", "Dix", "Neuf", "Douze"), 0),
        Question("Géographie", "Quel est le plus long fleuve de France ?", listOf("La Seine", "Le Rhône", "La Garonne", "La Loire"), 3),
        Question("Sciences", "Quel est le symbole chimique de l'or ?", listOf("Or", "Au", "Ag", "Go"), 1),
    )

    private class Quiz(n: Int) {
        var index = -1; var at = 0L; var revealed = false
        val choices = HashMap<Int, Pair<Int, Long>>() // seat to choice and answer time
        val score = IntArray(n); val correct = IntArray(n)
    }

    const val pause = 1500L

    private fun rounds(m: StandInMatch) = m.settings.optInt("rounds", 8).coerceAtLeast(1)

    override fun start(match: StandInMatch) {
        match.data = Quiz(match.players.size)
        match.later(pause) { next(match) }
    }

    override fun state(match: StandInMatch, seat: Int): JSONObject = JSONObject().put("phase", if (match.over) "matchOver" else "waiting")

    /** While questions are asked, a sync gets no state, only the question in play and only when this seat has not answered it. */
    override fun sync(match: StandInMatch, seat: Int) {
        val q = match.data as Quiz
        if (q.index < 0 || match.over) super.sync(match, seat)
        else if (!q.revealed && seat !in q.choices) match.send(seat, question(match, q))
    }

    private fun question(m: StandInMatch, q: Quiz): JSONObject {
        val question = questions[q.index % questions.size]
        val left = m.seconds - (System.currentTimeMillis() - q.at) / 1000.0
        return obj("kind" to "question", "index" to q.index, "total" to rounds(m), "seconds" to left.coerceAtLeast(0.0),
            "category" to question.category, "text" to question.text, "choices" to question.choices)
    }

    private fun next(m: StandInMatch) {
        val q = m.data as Quiz
        if (q.index + 1 >= rounds(m)) return finish(m, q)
        q.index += 1; q.at = System.currentTimeMillis(); q.revealed = false; q.choices.clear()
        m.sendAll(question(m, q))
        m.players.indices.filter(m::isStandIn).forEach { answered(m, q, it, 0) }
        val index = q.index
        m.later(m.seconds * 1000L) { if (q.index == index && !q.revealed) reveal(m, q) }
    }

    private fun answered(m: StandInMatch, q: Quiz, seat: Int, choice: Int) {
        if (q.revealed || seat in q.choices) return
        q.choices[seat] = choice to System.currentTimeMillis()
        m.sendAll(obj("kind" to "answered", "userId" to m.players[seat].id))
        if (m.players.indices.all { it in q.choices || m.players[it].id in m.left }) reveal(m, q)
    }

    private fun reveal(m: StandInMatch, q: Quiz) {
        q.revealed = true
        val right = questions[q.index % questions.size].answer
        val results = m.players.mapIndexed { seat, p ->
            val (choice, at) = q.choices[seat] ?: (-1 to 0L)
            val gain = if (choice != right) 0 else 500 + (500 * (1 - (at - q.at) / (m.seconds * 1000.0))).toInt().coerceIn(0, 500)
            q.score[seat] += gain
            if (gain > 0) q.correct[seat] += 1
            obj("userId" to p.id, "correct" to (gain > 0), "score" to q.score[seat], "gain" to gain)
        }
        m.sendAll(obj("kind" to "reveal", "index" to q.index, "answer" to right, "results" to results))
        m.later(pause) { next(m) }
    }

    private fun finish(m: StandInMatch, q: Quiz) {
        val order = m.players.indices.sortedByDescending { q.score[it] }
        val xp = m.finish(order.map { m.players[it].id })
        m.sendAll(obj("kind" to "finished", "xp" to xp, "ranking" to order.map {
            obj("userId" to m.players[it].id, "score" to q.score[it], "correct" to q.correct[it], "seat" to it)
        }))
    }

    override fun frame(match: StandInMatch, seat: Int, frame: JSONObject) {
        val q = match.data as Quiz
        val choice = frame.optInt("choice", -1)
        if (frame.optString("type") == "quiz_answer" && frame.optInt("index", -1) == q.index && choice in 0..3) answered(match, q, seat, choice)
    }

    override fun left(match: StandInMatch, seat: Int) {
        val q = match.data as Quiz
        if (q.index >= 0 && !q.revealed && match.players.indices.all { it in q.choices || match.players[it].id in match.left }) reveal(match, q)
    }
}
