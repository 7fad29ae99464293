// A stand-in of the game's server (not the real one), used by tests and the start command: the play of UNO ("THE ONE").
package world.earthbet.android.stub

import kotlin.random.Random
import org.json.JSONObject

/**
 * The `state` each player gets: phase, me, current, direction, color (0..3), pending, drawn, hand, discard (top last),
 * drawCount, seats [{userId, count, score, saidLast}], call {seat}, turnLeft and turnTotal (s), round, rounds, rules,
 * heists and breaths (used by me), bluffWindow {seat, left, total}, heist {from, to, left}, duel {id, by, seat, attack,
 * defense, defenderWins}, verdict {id, accuser, accused, right, proof, top, color, loser, count}, penalty {id, seat,
 * count, reason}; at matchOver ranking [userId] and xp.
 */
class StandInUno : MatchEngine {
    /** Test hooks: cards ("7/2", "skip/0", "wild") taken to the top of the fixed deck in this order (the first discard,
     * then seven by seven from seat 0, then the draw pile); the stand-in players' pace and the windows, in ms. */
    @Volatile var order = listOf<String>()
    @Volatile var pace = 400L
    @Volatile var bluffMillis = 4000L
    @Volatile var heistMillis = 5000L
    @Volatile var showMillis = 2500L

    private class Table(val rules: List<String>, val rounds: Int, val seconds: Int, n: Int) {
        val hands = List(n) { mutableListOf<JSONObject>() }
        val scores = IntArray(n); val heists = IntArray(n); val breaths = IntArray(n)
        val said = mutableSetOf<Int>()
        var pile = mutableListOf<JSONObject>(); var discard = mutableListOf<JSONObject>()
        var phase = "playing"; var round = 0; var current = 0; var direction = 1; var color = 0; var pending = 0
        var drawn: JSONObject? = null; var wild: JSONObject? = null; var bluff: JSONObject? = null; var heist: JSONObject? = null
        var duel: JSONObject? = null; var verdict: JSONObject? = null; var penalty: JSONObject? = null
        var fx = 0; var turn = 0; var turnAt = 0L; var ranking: List<String>? = null; var xp = JSONObject()
    }

    private fun now() = System.currentTimeMillis()
    private fun spec(c: JSONObject) = c.getString("f") + if (c.isNull("c")) "" else "/" + c.getInt("c")
    private fun on(t: Table, id: String) = t.rules.any { it == id || it.startsWith("$id#") }
    private fun limit(t: Table, id: String, default: Int) = t.rules.find { it.startsWith("$id#") }?.substringAfter('#')?.toIntOrNull() ?: default
    private fun bot(m: StandInMatch, s: Int) = m.isStandIn(s) || m.players[s].id in m.left
    private fun next(t: Table, k: Int = 1) = Math.floorMod(t.current + t.direction * k, t.hands.size)
    private fun callSeat(t: Table) = t.hands.indices.firstOrNull { t.hands[it].size == 1 && it !in t.said }
    private fun value(c: JSONObject) = c.getString("f").toIntOrNull() ?: if (c.isNull("c")) 50 else 20

    /** The client's own playable() rule. */
    private fun ok(t: Table, c: JSONObject): Boolean {
        if (t.drawn != null && t.drawn !== c) return false
        val f = c.getString("f")
        return if (t.pending > 0) f == "draw2" || f == "wild4"
        else c.isNull("c") || c.getInt("c") == t.color || f == t.discard.last().getString("f")
    }

    override fun start(match: StandInMatch) {
        val s = match.settings
        val rules = s.optJSONArray("rules")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        match.data = Table(rules, s.optInt("rounds", 1).coerceAtLeast(1), s.optInt("seconds", 20), match.players.size)
        deal(match, match.data as Table)
    }

    private fun deal(m: StandInMatch, t: Table) {
        t.round += 1
        val faces = listOf("0") + ((1..9).map(Int::toString) + listOf("skip", "reverse", "draw2")).flatMap { listOf(it, it) }
        val deck = ((0..3).flatMap { c -> faces.map { it to c } } + List(8) { (if (it < 4) "wild" else "wild4") to null })
            .mapIndexed { i, (f, c) -> obj("id" to "k$i", "f" to f, "c" to c) }.shuffled(Random(t.round)).toMutableList()
        t.pile = (order.map { s -> deck.first { spec(it) == s }.also { deck.remove(it) } } + deck).toMutableList()
        t.discard = mutableListOf(t.pile.removeAt(0))
        t.hands.forEach { h -> h.clear(); repeat(7) { h += t.pile.removeAt(0) } }
        t.color = t.discard[0].optInt("c", 0); t.direction = 1; t.pending = 0; t.phase = "playing"; t.said.clear()
        t.drawn = null; t.bluff = null; t.heist = null
        t.current = -1
        go(m, t, (t.round - 1) % t.hands.size)
    }

    /** A new snapshot; the turn passes to [seat]; the stand-in player there (or the timer of a human) acts next. */
    private fun go(m: StandInMatch, t: Table, seat: Int = t.current) {
        if (seat != t.current) { t.current = seat; t.drawn = null; t.turnAt = now() }
        val token = ++t.turn
        m.sync()
        if (t.phase == "playing" || t.phase == "choosingColor")
            m.later(if (bot(m, seat)) pace else t.turnAt + t.seconds * 1000L - now()) { if (t.turn == token) auto(m, t) }
    }

    /** A stand-in player's move (also a human's when the turn runs out): the first playable card, or draw. */
    private fun auto(m: StandInMatch, t: Table) {
        val s = t.current; val h = t.hands[s]
        if (t.phase == "choosingColor") color(m, t, s, (0..3).maxBy { c -> h.count { it.optInt("c", -1) == c } })
        else h.firstOrNull { ok(t, it) }?.let { play(m, t, s, it) } ?: draw(m, t, s)
    }

    private fun give(t: Table, seat: Int, n: Int, reason: String?) {
        repeat(n) {
            if (t.pile.isEmpty()) { t.pile = t.discard.dropLast(1).toMutableList(); t.discard = mutableListOf(t.discard.last()) }
            t.pile.removeFirstOrNull()?.let { t.hands[seat] += it }
        }
        t.said -= seat
        if (reason != null) t.penalty = obj("id" to ++t.fx, "seat" to seat, "count" to n, "reason" to reason)
    }

    private fun play(m: StandInMatch, t: Table, s: Int, c: JSONObject) {
        if (s != t.current || t.phase != "playing" || !ok(t, c)) return
        val h = t.hands[s]
        h -= c; t.discard += c; t.drawn = null
        if (!c.isNull("c")) t.color = c.getInt("c")
        if (h.size == 1) t.said -= s
        if (h.isEmpty()) return endRound(m, t, s)
        if (c.isNull("c")) { t.phase = "choosingColor"; t.wild = c; go(m, t) } else effect(m, t, c.getString("f"))
    }

    private fun effect(m: StandInMatch, t: Table, f: String) {
        when (f) {
            "skip" -> go(m, t, next(t, 2))
            "reverse" -> { t.direction = -t.direction; go(m, t, next(t)) }
            "draw2", "wild4" -> {
                val n = if (f == "draw2") 2 else 4
                if (on(t, "stack")) { t.pending += n; go(m, t, next(t)) } else { give(t, next(t), n, null); go(m, t, next(t, 2)) }
            }
            else -> go(m, t, next(t))
        }
    }

    private fun color(m: StandInMatch, t: Table, s: Int, c: Int) {
        if (s != t.current || t.phase != "choosingColor" || c !in 0..3) return
        t.color = c; t.phase = "playing"
        effect(m, t, t.wild!!.getString("f"))
    }

    private fun draw(m: StandInMatch, t: Table, s: Int) {
        if (s != t.current || t.phase != "playing" || t.drawn != null) return
        if (t.pending > 0) { give(t, s, t.pending, null); t.pending = 0; return go(m, t, next(t)) }
        if (on(t, "bluff")) {
            val b = obj("seat" to s, "proof" to t.hands[s].firstOrNull { ok(t, it) }, "top" to t.discard.last(), "color" to t.color, "until" to now() + bluffMillis)
            t.bluff = b
            m.later(bluffMillis) { if (t.bluff === b) { t.bluff = null; m.sync() } }
        }
        give(t, s, 1, null)
        val c = t.hands[s].last()
        if (ok(t, c)) { t.drawn = c; go(m, t) } else go(m, t, next(t))
    }

    private fun accuse(m: StandInMatch, t: Table, s: Int) {
        val b = t.bluff ?: return
        val accused = b.getInt("seat")
        if (s == accused) return
        val right = !b.isNull("proof"); val loser = if (right) accused else s
        t.bluff = null
        give(t, loser, 4, "bluff")
        t.verdict = obj("id" to ++t.fx, "accuser" to s, "accused" to accused, "right" to right, "proof" to b.opt("proof"),
            "top" to b.get("top"), "color" to b.get("color"), "loser" to loser, "count" to 4)
        m.sync()
    }

    private fun heist(m: StandInMatch, t: Table, s: Int, to: Int) {
        if (!on(t, "heist") || s != t.current || t.phase != "playing" || t.drawn != null || to == s || to !in t.hands.indices) return
        val max = limit(t, "heist", 1)
        if (max in 1..t.heists[s]) return
        t.heists[s] += 1; t.phase = "heist"
        val h = obj("from" to s, "to" to to, "until" to now() + heistMillis)
        t.heist = h
        go(m, t)
        // A stand-in player takes the smaller hand at once; a human's silence is a refusal.
        if (bot(m, to)) answer(m, t, to, t.hands[s].size < t.hands[to].size) else m.later(heistMillis) { if (t.heist === h) answer(m, t, to, false) }
    }

    private fun answer(m: StandInMatch, t: Table, s: Int, accept: Boolean) {
        val h = t.heist?.takeIf { it.getInt("to") == s } ?: return
        val from = h.getInt("from")
        t.heist = null; t.phase = "playing"
        if (accept) {
            val mine = t.hands[from].toList()
            t.hands[from].clear(); t.hands[from] += t.hands[s]; t.hands[s].clear(); t.hands[s] += mine
            t.said -= setOf(from, s)
        } else { give(t, from, 2, "heist"); give(t, s, 2, "heist") }
        go(m, t, next(t))
    }

    private fun breath(m: StandInMatch, t: Table, s: Int, target: Int, cardId: String) {
        if (!on(t, "breath") || s != t.current || t.phase != "playing" || t.drawn != null || target == s) return
        val max = limit(t, "breath", 0)
        if (max in 1..t.breaths[s]) return
        val attack = t.hands[s].firstOrNull { it.getString("id") == cardId && it.getString("f").toIntOrNull() != null } ?: return
        val defense = t.hands.getOrNull(target)?.singleOrNull() ?: return
        t.breaths[s] += 1
        val wins = (defense.getString("f").toIntOrNull() ?: 0) > attack.getString("f").toInt()
        val d = obj("id" to ++t.fx, "by" to s, "seat" to target, "attack" to attack, "defense" to defense, "defenderWins" to wins)
        t.duel = d; t.phase = "duel"
        go(m, t)
        m.later(showMillis) {
            if (t.duel !== d) return@later
            t.phase = "playing"
            if (wins) return@later endRound(m, t, target)
            t.hands[s] -= attack; t.discard.add(t.discard.lastIndex, attack)
            give(t, target, 3, "breath")
            if (t.hands[s].isEmpty()) endRound(m, t, s) else go(m, t, next(t))
        }
    }

    private fun endRound(m: StandInMatch, t: Table, w: Int) {
        t.scores[w] += t.hands.filterIndexed { i, _ -> i != w }.sumOf { h -> h.sumOf(::value) }
        t.phase = "roundOver"; t.bluff = null; t.heist = null; t.turn += 1
        if (t.round < t.rounds) { m.sync(); m.later(showMillis) { deal(m, t) }; return }
        t.ranking = t.scores.indices.sortedByDescending { t.scores[it] }.map { m.players[it].id }
        t.xp = m.finish(t.ranking!!)
        t.phase = "matchOver"
        m.sync()
    }

    override fun frame(match: StandInMatch, seat: Int, frame: JSONObject) {
        val t = match.data as Table
        when (frame.optString("type")) {
            "uno_play" -> t.hands[seat].firstOrNull { it.getString("id") == frame.optString("cardId") }?.let { play(match, t, seat, it) }
            "uno_draw" -> draw(match, t, seat)
            "uno_keep" -> if (seat == t.current && t.drawn != null) go(match, t, next(t))
            "uno_color" -> color(match, t, seat, frame.optInt("color", -1))
            "uno_call" -> if (t.hands[seat].size == 1 && t.said.add(seat)) match.sync()
            "uno_catch" -> callSeat(t)?.takeIf { it != seat }?.let { give(t, it, 2, "catch"); match.sync() }
            "uno_react" -> match.sendAll(obj("kind" to "reaction", "id" to match.store.newId("r"), "from" to seat,
                "to" to frame.optInt("to", -1), "reaction" to frame.optString("reaction")))
            "uno_accuse" -> accuse(match, t, seat)
            "uno_heist" -> heist(match, t, seat, frame.optInt("target", -1))
            "uno_heist_answer" -> answer(match, t, seat, frame.optBoolean("accept"))
            "uno_breath" -> breath(match, t, seat, frame.optInt("target", -1), frame.optString("cardId"))
        }
    }

    /** The seat of a player who left plays on as a stand-in player. */
    override fun left(match: StandInMatch, seat: Int) {
        val t = match.data as Table
        if (t.current == seat) go(match, t)
    }

    override fun state(match: StandInMatch, seat: Int): JSONObject {
        val t = match.data as? Table ?: return JSONObject().put("phase", "waiting")
        fun left(o: JSONObject?) = o?.let { (it.getLong("until") - now()).coerceAtLeast(0) / 1000.0 }
        return obj("phase" to t.phase, "me" to seat, "current" to t.current, "direction" to t.direction, "color" to t.color,
            "pending" to t.pending, "drawn" to t.drawn?.getString("id"), "hand" to t.hands[seat], "discard" to t.discard.takeLast(8),
            "drawCount" to t.pile.size, "call" to callSeat(t)?.let { obj("seat" to it) },
            "seats" to t.hands.mapIndexed { i, h -> obj("userId" to match.players[i].id, "count" to h.size, "score" to t.scores[i], "saidLast" to (i in t.said)) },
            "turnLeft" to (t.seconds - (now() - t.turnAt) / 1000.0).coerceAtLeast(0.0), "turnTotal" to t.seconds,
            "round" to t.round, "rounds" to t.rounds, "rules" to t.rules, "heists" to t.heists[seat], "breaths" to t.breaths[seat],
            "bluffWindow" to t.bluff?.let { obj("seat" to it.get("seat"), "left" to left(it), "total" to bluffMillis / 1000.0) },
            "heist" to t.heist?.let { obj("from" to it.get("from"), "to" to it.get("to"), "left" to left(it)) },
            "duel" to t.duel, "verdict" to t.verdict, "penalty" to t.penalty, "ranking" to t.ranking, "xp" to t.xp.optInt(match.players[seat].id))
    }
}
