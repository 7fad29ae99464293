// A stand-in of the game's server (not the real one), used by tests and the start command: its in-memory state.
package world.earthbet.android.stub

import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/** A refused request: its status and the short French sentence sent as `error`. */
class Fail(val code: Int, message: String) : Exception(message)

fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** A JSON object from pairs; null becomes JSON null, a list becomes an array. */
fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    pairs.forEach { (k, v) -> put(k, if (v is List<*>) JSONArray(v) else v ?: JSONObject.NULL) }
}

class User(val id: String, var pseudo: String, var email: String, val password: String?, val birthDate: String) {
    val standIn get() = password == null
    val profile = JSONObject()
    val settings = obj("notifications" to true, "sounds" to true, "haptics" to true, "showOnline" to true, "language" to "fr")
    val friends = mutableSetOf<String>()
    val played = mutableMapOf<String, Int>()
    var xp = 0; var games = 0; var wins = 0
    var lastSeen = now()
    var avatar: ByteArray? = null; var avatarType = "image/jpeg"
    var facebook = false
    val level get() = 1 + xp / 500
}

class Message(val id: String, val from: String, val to: String, val kind: String, val text: String, val roomCode: String?, val media: JSONObject?) {
    val at = now(); var readAt: String? = null
    val reactions = mutableListOf<Pair<String, String>>() // userId to emoji
}

class Feed(val id: String, val userId: String, val about: Set<String>, val text: String, val game: String?) {
    val at = now(); val reactedBy = mutableSetOf<String>()
}

class Room(val code: String, val gameId: String, val isPublic: Boolean, val maxPlayers: Int, val hostId: String, var settings: JSONObject) {
    val players = mutableListOf<String>()
    var match: StandInMatch? = null
    val playing get() = match?.over == false
}

class StandInStore : java.io.Closeable {
    private val lock = Any()
    fun <T> locked(block: () -> T): T = synchronized(lock, block)

    val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val requests = LinkedHashSet<Pair<String, String>>() // from to to
    private val messages = mutableListOf<Message>()
    private val feed = mutableListOf<Feed>()
    private val notes = mutableListOf<Pair<String, JSONObject>>()
    private val rooms = LinkedHashMap<String, Room>()
    val matches = LinkedHashMap<String, StandInMatch>()
    private val queue = HashMap<String, Any>()
    private val sockets = HashMap<String, MutableList<WebSocket>>()
    private val watchers = mutableSetOf<WebSocket>()
    /** The play of each game, by gameId; a game without one stays in phase "waiting". */
    val engines = mutableMapOf<String, MatchEngine>()
    init { engines["quizbet"] = StandInQuiz; engines["intrubet"] = StandInIntru; engines["unobet"] = StandInUno() }
    /** Paths ("ranking", "me/settings"…) that answer 503, to play an outage. */
    val down: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** How long a quick match waits in the queue before stand-in players fill its seats. */
    @Volatile var queueMillis = 800L
    val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in").apply { isDaemon = true } }
    private var counter = 0
    fun newId(prefix: String) = prefix + ++counter

    init {
        val favorites = listOf("quizbet", "unobet", "intrubet")
        listOf("Lina" to 2400, "Marco" to 1700, "Sacha" to 1100, "Noor" to 650, "Yanis" to 250).forEachIndexed { i, (name, xp) ->
            add(name, "${name.lowercase()}@stand-in.earthbet", null, "2000-01-01").apply {
                this.xp = xp; games = xp / 40; wins = xp / 120; played[favorites[i % 3]] = games
            }
        }
    }

    override fun close() = locked {
        timer.shutdownNow()
        sockets.values.flatten().forEach { it.close(1001, "Serveur arrêté.") }
    }

    // ─── test hooks ───
    fun userId(pseudo: String): String = locked { byPseudo(pseudo)?.id ?: error("no user $pseudo") }
    fun forgetTokens(pseudo: String) = locked { tokens.values.removeAll { it == userId(pseudo) }; Unit }
    fun befriend(pseudoA: String, pseudoB: String) = locked { makeFriends(users.getValue(userId(pseudoA)), users.getValue(userId(pseudoB))) }

    // ─── users and sessions ───
    private fun add(pseudo: String, email: String, password: String?, birth: String) = User(newId("u"), pseudo, email, password, birth).also {
        listOf("firstName", "lastName", "phone", "address", "postalCode", "city", "country").forEach { k -> it.profile.put(k, "") }
        users[it.id] = it
    }

    fun byPseudo(pseudo: String) = users.values.firstOrNull { it.pseudo.equals(pseudo, true) }
    fun user(id: String) = users[id] ?: fail(404, "Joueur introuvable.")
    fun me(token: String?) = tokens[token]?.let(users::get)?.also { it.lastSeen = now() } ?: fail(401, "Ta session a expiré. Reconnecte-toi.")
    fun signOut(token: String?) = JSONObject().also { tokens.remove(token) }

    private fun session(u: User) = obj("token" to UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }, "account" to account(u))

    private fun checkPseudo(pseudo: String, self: User?) {
        if (!pseudo.matches(Regex("[\\p{L}\\p{N}._]{3,20}"))) fail(400, "Le pseudo doit faire 3 à 20 caractères : lettres, chiffres, point ou tiret bas.")
        if (users.values.any { it !== self && it.pseudo.equals(pseudo, true) }) fail(409, "Ce pseudo est déjà pris.")
    }

    fun signUp(b: JSONObject): JSONObject {
        val pseudo = b.optString("pseudo").trim(); val email = b.optString("email").trim().lowercase()
        checkPseudo(pseudo, null)
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(400, "Cette adresse e-mail n'est pas valide.")
        if (users.values.any { it.email == email }) fail(409, "Cette adresse e-mail est déjà utilisée.")
        if (b.optString("password").length < 8) fail(400, "Le mot de passe doit faire au moins 8 caractères.")
        val birth = runCatching { LocalDate.parse(b.optString("birthDate")) }.getOrNull()?.takeIf { it <= LocalDate.now() }
            ?: fail(400, "Choisis ta date de naissance.")
        if (Period.between(birth, LocalDate.now()).years < 13) fail(400, "Tu dois avoir au moins 13 ans pour créer un compte.")
        return session(add(pseudo, email, b.optString("password"), birth.toString()))
    }

    fun signIn(b: JSONObject): JSONObject {
        val id = b.optString("identifier").trim()
        val u = users.values.firstOrNull { it.email.equals(id, true) || it.pseudo.equals(id, true) }
        if (u?.password == null || u.password != b.optString("password")) fail(401, "Identifiant ou mot de passe incorrect.")
        return session(u)
    }

    fun account(u: User): JSONObject = JSONObject(u.profile.toString())
        .put("id", u.id).put("pseudo", u.pseudo).put("email", u.email).put("birthDate", u.birthDate).put("provider", "email").put("isTest", false)

    fun meReply(u: User) = obj("account" to account(u), "progress" to obj("level" to u.level, "xp" to u.xp, "levelXp" to u.xp % 500, "levelSize" to 500,
        "games" to u.games, "wins" to u.wins, "friends" to u.friends.size))

    fun saveProfile(u: User, b: JSONObject): JSONObject {
        if (!b.optString("phone").trim().matches(Regex("(\\+?[0-9 .-]{6,20})?"))) fail(400, "Ce numéro de téléphone n'est pas valide.")
        u.profile.keys().asSequence().toList().forEach { if (b.has(it)) u.profile.put(it, b.optString(it).trim()) }
        return obj("account" to account(u))
    }

    fun rename(u: User, pseudo: String): JSONObject {
        checkPseudo(pseudo, u)
        u.pseudo = pseudo
        (u.friends + u.id).forEach { push(it, obj("type" to "renamed", "userId" to u.id)) }
        return obj("account" to account(u))
    }

    fun saveSettings(u: User, b: JSONObject): JSONObject {
        b.keys().forEach { u.settings.put(it, b.get(it)) }
        return obj("settings" to u.settings)
    }

    fun setAvatar(u: User, bytes: ByteArray?, type: String?): JSONObject {
        if (bytes == null && u.avatar == null) fail(404, "Aucune photo.")
        if (bytes != null && bytes.isEmpty()) fail(400, "Photo vide.")
        u.avatar = bytes; u.avatarType = type ?: "image/jpeg"
        sockets.keys.toList().forEach { push(it, obj("type" to "avatar", "userId" to u.id)) }
        return JSONObject()
    }

    // ─── people and social ───
    fun matchOf(userId: String) = matches.values.firstOrNull { !it.over && it.players.any { p -> p.id == userId } && userId !in it.left }

    private fun status(u: User): JSONObject {
        val m = matchOf(u.id)
        return when {
            m != null -> obj("kind" to "playing", "game" to m.gameId)
            u.standIn || sockets[u.id].orEmpty().isNotEmpty() -> obj("kind" to "online")
            else -> obj("kind" to "offline", "lastSeen" to u.lastSeen)
        }
    }

    fun person(u: User, viewer: User) = obj("id" to u.id, "name" to u.pseudo, "level" to u.level, "xp" to u.xp, "status" to status(u),
        "mutual" to (u.friends intersect viewer.friends).size, "games" to u.games, "wins" to u.wins,
        "favorite" to u.played.maxByOrNull { it.value }?.key, "isFriend" to (u.id in viewer.friends),
        "requested" to ((viewer.id to u.id) in requests), "requestedMe" to ((u.id to viewer.id) in requests))

    private fun people(ids: Iterable<String>, viewer: User) = ids.mapNotNull(users::get).map { person(it, viewer) }

    fun social(me: User): JSONObject {
        val suggestions = users.values.filter { it !== me && it.id !in me.friends }
            .sortedWith(compareByDescending<User> { (it.friends intersect me.friends).size }.thenByDescending { it.standIn }).take(8)
        val conversations = messages.filter { it.from == me.id || it.to == me.id }.reversed().groupBy { if (it.from == me.id) it.to else it.from }
            .map { (other, list) ->
                val last = list.first()
                obj("id" to other, "name" to users[other]?.pseudo, "last" to last.text, "kind" to last.kind, "fromMe" to (last.from == me.id),
                    "at" to last.at, "unread" to list.count { it.to == me.id && it.readAt == null })
            }
        return obj("friends" to people(me.friends.sortedBy { users[it]?.pseudo?.lowercase() }, me),
            "requests" to obj("received" to requests.count { it.second == me.id }, "sent" to requests.count { it.first == me.id }),
            "suggestions" to suggestions.map { person(it, me) },
            "feed" to feed.filter { f -> f.about.any { it == me.id || it in me.friends } }.reversed().take(30).map { feedRow(it, me) },
            "conversations" to conversations)
    }

    private fun feedRow(f: Feed, me: User) = obj("id" to f.id, "userId" to f.userId, "name" to users[f.userId]?.pseudo, "text" to f.text,
        "game" to f.game, "at" to f.at, "reactions" to f.reactedBy.size, "reacted" to (me.id in f.reactedBy))

    fun event(u: User, about: Set<String>, text: String, game: String? = null) { feed += Feed(newId("f"), u.id, about, text, game) }

    fun reactFeed(me: User, id: String): JSONObject {
        val f = feed.firstOrNull { it.id == id } ?: fail(404, "Activité introuvable.")
        if (!f.reactedBy.remove(me.id)) f.reactedBy += me.id
        (f.about + me.id).forEach { push(it, obj("type" to "social")) }
        return feedRow(f, me)
    }

    fun ranking(me: User): JSONObject {
        val rows = users.values.sortedWith(compareByDescending<User> { it.xp }.thenBy { it.pseudo.lowercase() }).mapIndexed { i, u ->
            obj("id" to u.id, "name" to u.pseudo, "level" to u.level, "xp" to u.xp, "rank" to i + 1, "isMe" to (u === me), "isFriend" to (u.id in me.friends))
        }
        return obj("players" to rows.take(50), "me" to rows.first { it.getString("id") == me.id })
    }

    fun notifications(me: User) = obj("notifications" to notes.filter { it.first == me.id }.map { it.second }.reversed())

    private fun note(to: User, kind: String, text: String, from: User) {
        notes += to.id to obj("id" to newId("n"), "kind" to kind, "text" to text, "userId" to from.id, "name" to from.pseudo, "at" to now())
        push(to.id, obj("type" to "notification"))
    }

    fun search(me: User, q: String) = obj("results" to if (q.isBlank()) emptyList() else
        users.values.filter { it !== me && it.pseudo.contains(q.trim(), true) }.take(20).map { person(it, me) })

    /** Tells the friends of [ids] (once each) that their status changed. */
    fun presence(vararg ids: String) = ids.flatMap { users[it]?.friends.orEmpty() }.toSet().forEach { push(it, obj("type" to "social")) }

    private fun socialPush(vararg ids: String) = ids.forEach { push(it, obj("type" to "social")) }

    fun makeFriends(a: User, b: User) {
        requests.remove(a.id to b.id); requests.remove(b.id to a.id)
        if (a === b || !a.friends.add(b.id)) return
        b.friends += a.id
        event(a, setOf(a.id, b.id), "est maintenant ami avec ${b.pseudo}")
        socialPush(a.id, b.id)
    }

    fun request(me: User, to: User): JSONObject {
        if (to === me) fail(400, "Tu ne peux pas t'ajouter toi-même.")
        if (to.id in me.friends) fail(409, "Vous êtes déjà amis.")
        if ((to.id to me.id) in requests) makeFriends(me, to)
        else if (requests.add(me.id to to.id)) { note(to, "request", "${me.pseudo} veut devenir ton ami.", me); socialPush(me.id, to.id) }
        return JSONObject()
    }

    fun requests(me: User) = obj("received" to people(requests.filter { it.second == me.id }.map { it.first }, me),
        "sent" to people(requests.filter { it.first == me.id }.map { it.second }, me))

    fun answer(me: User, from: User, accept: Boolean): JSONObject {
        if (!requests.remove(from.id to me.id)) fail(404, "Aucune demande de ce joueur.")
        if (accept) { makeFriends(from, me); note(from, "accepted", "${me.pseudo} a accepté ta demande.", me) } else socialPush(me.id, from.id)
        return JSONObject()
    }

    fun cancel(me: User, to: User) = JSONObject().also {
        if (!requests.remove(me.id to to.id)) fail(404, "Aucune demande en cours.")
        socialPush(me.id, to.id)
    }

    fun unfriend(me: User, other: User) = JSONObject().also {
        if (!me.friends.remove(other.id)) fail(404, "Ce joueur n'est pas ton ami.")
        other.friends -= me.id
        socialPush(me.id, other.id)
    }

    fun facebook(me: User, token: String): JSONObject {
        if (token.isBlank()) fail(400, "Connexion Facebook impossible.")
        me.facebook = true
        val found = users.values.filter { it.standIn }
        found.forEach { makeFriends(me, it) }
        return obj("linked" to true, "friends" to found.map { person(it, me) })
    }

    // ─── messages ───
    private fun messageRow(m: Message, me: User) = obj("id" to m.id, "fromMe" to (m.from == me.id), "kind" to m.kind, "text" to m.text,
        "roomCode" to m.roomCode, "gameId" to m.roomCode?.let { rooms[it]?.gameId }, "media" to m.media, "at" to m.at, "readAt" to m.readAt,
        "reactions" to m.reactions.map { obj("emoji" to it.second, "mine" to (it.first == me.id)) })

    private fun between(a: User, b: User) = messages.filter { (it.from == a.id && it.to == b.id) || (it.from == b.id && it.to == a.id) }

    fun thread(me: User, other: User) = obj("messages" to between(me, other).map { messageRow(it, me) })

    fun post(me: User, to: User, kind: String, text: String, roomCode: String? = null, media: JSONObject? = null): JSONObject {
        if (to === me) fail(400, "Tu ne peux pas t'écrire à toi-même.")
        if (text.isBlank() && media == null) fail(400, "Le message est vide.")
        val m = Message(newId("m"), me.id, to.id, kind.ifBlank { "text" }, text.trim(), roomCode, media).also { messages += it }
        listOf(me.id, to.id).forEach { push(it, obj("type" to "message", "fromUserId" to me.id, "toUserId" to to.id)) }
        return obj("message" to messageRow(m, me))
    }

    fun markRead(me: User, other: User): JSONObject {
        val unread = between(me, other).filter { it.to == me.id && it.readAt == null }
        unread.forEach { it.readAt = now() }
        if (unread.isNotEmpty()) push(other.id, obj("type" to "read", "userId" to me.id))
        return JSONObject()
    }

    fun react(me: User, other: User, id: String, emoji: String): JSONObject {
        val m = between(me, other).firstOrNull { it.id == id } ?: fail(404, "Message introuvable.")
        if (emoji.isBlank()) fail(400, "Choisis une réaction.")
        if (!m.reactions.remove(me.id to emoji)) m.reactions += me.id to emoji
        listOf(me.id, other.id).forEach { push(it, obj("type" to "reaction", "messageId" to m.id)) }
        return obj("message" to messageRow(m, me))
    }

    // ─── rooms ───
    fun roomOf(userId: String) = rooms.values.firstOrNull { userId in it.players }

    fun roomRow(r: Room) = obj("code" to r.code, "gameId" to r.gameId, "isPublic" to r.isPublic, "maxPlayers" to r.maxPlayers,
        "hostId" to r.hostId, "players" to r.players.map { obj("userId" to it, "name" to users[it]?.pseudo) },
        "settings" to r.settings, "playing" to r.playing, "closed" to false)

    private fun roomsFrame() = obj("type" to "rooms", "rooms" to rooms.values.filter { it.isPublic && !it.playing && it.players.size < it.maxPlayers }.map(::roomRow)).toString()

    fun pushRoom(r: Room) {
        r.players.forEach { push(it, obj("type" to "room", "room" to roomRow(r))) }
        roomsChanged()
    }

    private fun roomsChanged() = roomsFrame().let { f -> watchers.forEach { it.send(f) } }

    private fun room(code: String, me: User): Room {
        val r = rooms[code.uppercase()] ?: fail(404, "Salon introuvable.")
        if (me.id !in r.players) fail(403, "Tu n'es pas dans ce salon.")
        return r
    }

    fun createRoom(me: User, b: JSONObject): JSONObject {
        val game = b.optString("gameId").ifBlank { fail(400, "Choisis un jeu.") }
        roomOf(me.id)?.let { leaveRoom(me, it.code) }
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = generateSequence { (1..6).map { alphabet.random() }.joinToString("") }.first { it !in rooms }
        val r = Room(code, game, b.optBoolean("isPublic"), b.optInt("maxPlayers", 4).coerceIn(2, 12), me.id, b.optJSONObject("settings") ?: JSONObject())
        r.players += me.id; rooms[code] = r
        roomsChanged()
        return obj("room" to roomRow(r))
    }

    fun roomAction(me: User, code: String, action: String, b: JSONObject): JSONObject {
        if (action == "join") return join(me, code)
        if (action == "leave") return leaveRoom(me, code)
        val r = room(code, me)
        val host = r.hostId == me.id
        when (action) {
            "start" -> {
                if (!host) fail(403, "Seul l'hôte peut lancer la partie.")
                if (r.playing) fail(409, "La partie a déjà commencé.")
                r.match = startMatch(r.gameId, "room", r.players.map(users::getValue), r.maxPlayers, r.settings, r)
            }
            "kick" -> {
                if (!host) fail(403, "Seul l'hôte peut exclure un joueur.")
                val id = b.optString("userId")
                if (id == me.id || !r.players.remove(id)) fail(404, "Ce joueur n'est pas dans le salon.")
                push(id, obj("type" to "room", "room" to obj("code" to r.code, "closed" to true, "reason" to "Tu as été exclu du salon.")))
            }
            "invite" -> {
                val to = user(b.optString("userId"))
                post(me, to, "invite", "${me.pseudo} t'invite à jouer à ${r.gameId}.", r.code)
                note(to, "invite", "${me.pseudo} t'invite dans son salon.", me)
                return JSONObject()
            }
            "back" -> r.match?.leave(me.id)
            else -> fail(404, "Action inconnue.")
        }
        pushRoom(r)
        return obj("room" to roomRow(r))
    }

    fun roomSettings(me: User, code: String, b: JSONObject): JSONObject {
        val r = room(code, me)
        if (r.hostId != me.id) fail(403, "Seul l'hôte peut changer les réglages.")
        r.settings = b
        pushRoom(r)
        return obj("room" to roomRow(r))
    }

    private fun join(me: User, code: String): JSONObject {
        val r = rooms[code.trim().uppercase()] ?: fail(404, "Salon introuvable.")
        if (me.id !in r.players) {
            if (r.players.size >= r.maxPlayers) fail(409, "Le salon est complet.")
            if (r.playing) fail(409, "La partie a déjà commencé.")
            roomOf(me.id)?.let { leaveRoom(me, it.code) }
            r.players += me.id
            pushRoom(r)
        }
        return obj("room" to roomRow(r))
    }

    private fun leaveRoom(me: User, code: String): JSONObject {
        val r = rooms[code.uppercase()]?.takeIf { me.id in it.players } ?: return JSONObject()
        r.match?.leave(me.id)
        if (r.hostId == me.id) {
            val closed = obj("type" to "room", "room" to obj("code" to r.code, "closed" to true, "reason" to "L'hôte a fermé le salon."))
            rooms.remove(r.code)
            r.players.forEach { push(it, closed) }
            roomsChanged()
        } else {
            r.players -= me.id
            pushRoom(r)
        }
        return JSONObject()
    }

    // ─── matches ───
    fun queue(me: User, gameId: String, seats: Int, mode: String): JSONObject {
        if (gameId.isBlank()) fail(400, "Choisis un jeu.")
        matchOf(me.id)?.leave(me.id)
        val n = seats.coerceIn(2, 1 + users.values.count { it.standIn })
        val entry = Any().also { queue[me.id] = it }
        push(me.id, obj("type" to "match", "event" to obj("kind" to "queue", "gameId" to gameId, "mode" to mode, "seats" to n, "needed" to n - 1,
            "players" to listOf(obj("userId" to me.id, "name" to me.pseudo)))))
        timer.schedule({
            locked { if (queue[me.id] === entry) { queue.remove(me.id); startMatch(gameId, mode, listOf(me), n, obj("rounds" to defaultRounds(gameId), "seconds" to 20), null) } }
        }, queueMillis, TimeUnit.MILLISECONDS)
        return JSONObject()
    }

    fun unqueue(me: User) = JSONObject().also { queue.remove(me.id) }

    private fun defaultRounds(gameId: String) = when (gameId) { "quizbet" -> 8; "intrubet" -> 2; else -> 1 }

    /** Starts a match for [humans], filling the seats up to [seats] with stand-in players. */
    fun startMatch(gameId: String, mode: String, humans: List<User>, seats: Int, settings: JSONObject, room: Room?): StandInMatch {
        humans.forEach { h -> matchOf(h.id)?.leave(h.id); queue.remove(h.id) }
        val players = humans + users.values.filter { it.standIn && it !in humans }.take((seats - humans.size).coerceAtLeast(0))
        if (!settings.has("rounds")) settings.put("rounds", defaultRounds(gameId))
        val m = StandInMatch(this, newId("x"), gameId, mode, players, settings, room?.code)
        matches[m.id] = m
        m.sendAll(obj("kind" to "start", "gameId" to gameId, "mode" to mode, "settings" to settings, "roomCode" to room?.code,
            "players" to players.map { obj("userId" to it.id, "name" to it.pseudo) }))
        m.engine.start(m)
        presence(*players.map { it.id }.toTypedArray())
        return m
    }

    fun matchEnded(m: StandInMatch) {
        presence(*m.players.map { it.id }.toTypedArray())
        rooms[m.roomCode]?.let(::pushRoom)
    }

    // ─── the socket ───
    fun push(userId: String, frame: JSONObject) = frame.toString().let { f -> sockets[userId]?.forEach { it.send(f) } }

    fun opened(userId: String, ws: WebSocket) {
        val list = sockets.getOrPut(userId) { mutableListOf() }
        list += ws
        ws.send(obj("type" to "hello").toString())
        if (list.size == 1) presence(userId)
    }

    fun closed(userId: String, ws: WebSocket) {
        watchers -= ws
        val list = sockets[userId] ?: return
        if (list.remove(ws) && list.isEmpty()) { sockets.remove(userId); users[userId]?.lastSeen = now(); presence(userId) }
    }

    fun frame(userId: String, ws: WebSocket, f: JSONObject) {
        val type = f.optString("type")
        when (type) {
            "rooms_watch" -> { watchers += ws; ws.send(roomsFrame()) }
            "typing" -> push(f.optString("to"), obj("type" to "typing", "fromUserId" to userId))
            else -> {
                val m = matches[f.optString("matchId")]?.takeIf { it.seat(userId) >= 0 } ?: matchOf(userId) ?: return
                val seat = m.seat(userId)
                when {
                    type == "match_sync" -> m.engine.sync(m, seat)
                    m.over -> return
                    type.endsWith("_leave") -> m.leave(userId)
                    else -> m.engine.frame(m, seat, f)
                }
            }
        }
    }
}
