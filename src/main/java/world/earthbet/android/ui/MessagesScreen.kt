package world.earthbet.android.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import world.earthbet.android.data.Game
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.rows

/** The notifications' texts, then the conversations of the social data, newest first; each conversation opens its chat. */
@Composable
fun MessagesScreen(data: GamesState, onChat: (String) -> Unit, onOpenFriends: () -> Unit) {
    val conversations = rows(data.social, "conversations")
    val notifications = rows(data.notifications, "notifications").sortedByDescending { it.optString("at") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 12.dp, bottom = LocalTabBarPadding.current + 20.dp)) {
        GamesHeading("Messages", "Tes conversations avec tes amis.")
        if (notifications.isNotEmpty()) GroupCard(Modifier.padding(top = 20.dp)) {
            notifications.forEachIndexed { i, n ->
                if (i > 0) IosDivider(16.dp)
                Text(n.optString("text"), Modifier.padding(horizontal = 16.dp, vertical = 12.dp), style = bodyStyle(15))
            }
        }
        if (conversations.isEmpty()) {
            EmptyMessage(Icons.Outlined.ChatBubbleOutline, "Aucune conversation", "Écris à un ami depuis ta liste d'amis.")
            Text(
                "Voir mes amis", Modifier.align(Alignment.CenterHorizontally).background(EB.games, CircleShape)
                    .pressable(onClick = onOpenFriends).padding(horizontal = 22.dp, vertical = 12.dp),
                color = EB.bg, style = bodyStyle(15, FontWeight.SemiBold),
            )
        } else GroupCard(Modifier.padding(top = 20.dp)) {
            conversations.forEachIndexed { i, c ->
                if (i > 0) IosDivider()
                val unread = c.optInt("unread")
                val last = when (c.optString("kind")) { "invite" -> "Invitation à jouer"; "gif" -> "GIF"; else -> c.optString("last") }
                Row(
                    Modifier.fillMaxWidth().pressable { onChat(c.optString("id")) }.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Avatar(c.optString("name"))
                    Column(Modifier.weight(1f)) {
                        Text(c.optString("name"), style = bodyStyle(16, if (unread > 0) FontWeight.Bold else FontWeight.SemiBold))
                        Text(if (c.optBoolean("fromMe")) "Toi : $last" else last, color = if (unread > 0) Color.White else EB.secondary, style = bodyStyle(14), maxLines = 1)
                    }
                    if (unread > 0) Text("$unread", Modifier.background(EB.games, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp), color = EB.bg, style = bodyStyle(12, FontWeight.Bold))
                }
            }
        }
    }
}

private val reactions = listOf("❤️", "😂", "😮", "😢", "😡", "👍")

/** A thread with a friend: reloads on each chat event, marks it read, sends text and typing, reactions and game invites. */
@Composable
fun ChatScreen(
    id: String, data: GamesState, store: GamesViewModel, connected: Boolean, onQuick: (Game) -> Unit, onJoin: (String) -> Unit,
    onInvite: (Game) -> Unit, games: List<Game>, onClose: () -> Unit,
) {
    // The live connection GamesScreen created for this account, for the typing frames.
    val live = viewModel(key = "online:${store.auth.state.value.account?.id}") { OnlineGames(store.auth, store::refresh, store::event) }
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val messages = remember(id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val reacting = remember { mutableStateOf<JSONObject?>(null) }
    var text by remember(id) { mutableStateOf("") }
    var inviting by remember { mutableStateOf(false) }
    val name = (rows(data.social, "friends") + rows(data.social, "conversations")).firstOrNull { it.optString("id") == id }?.optString("name").orEmpty()
    LaunchedEffect(id, data.chatRevision) {
        try {
            messages.value = store.messages(id)
            // Marked read in the store's scope: leaving the chat at once still clears the unread count.
            if (messages.value.any { !it.optBoolean("fromMe") && it.isNull("readAt") }) store.viewModelScope.launch {
                runCatching { store.markRead(id) }.onFailure { error.value = it.message ?: "Chargement impossible." }
                store.refresh()
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "Chargement impossible." }
    }
    // The friend's typing shows for four seconds after their last frame.
    var typing by remember { mutableStateOf(false) }
    val typedAt = data.typing[id]
    LaunchedEffect(typedAt) {
        val left = (typedAt ?: 0L) + 4000 - SystemClock.elapsedRealtime()
        typing = left > 0
        if (typing) { delay(left); typing = false }
    }
    val ordered = messages.value.asReversed()
    val lastMine = ordered.firstOrNull { it.optBoolean("fromMe") }
    Box(Modifier.fillMaxSize().imePadding()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GlassCircleButton(Icons.AutoMirrored.Filled.ArrowBackIos, "Retour", onClose)
                Avatar(name, 38.dp)
                Column(Modifier.weight(1f)) {
                    Text(name, style = bodyStyle(17, FontWeight.SemiBold), maxLines = 1)
                    if (typing) Text("écrit…", color = EB.games, style = bodyStyle(12))
                }
                if (connected) GlassCircleButton(Icons.Outlined.SportsEsports, "Inviter à jouer") { inviting = true }
            }
            if (error.value.isNotEmpty()) Text(error.value, Modifier.padding(horizontal = 20.dp), color = EB.danger, style = bodyStyle(13))
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), reverseLayout = true, contentPadding = PaddingValues(16.dp)) {
                items(ordered.size, key = { ordered[it].optString("id") }) {
                    ChatMessageItem(ordered, view, scope, store, messages, id, error, lastMine, reacting, games, connected, onJoin)(this, it)
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(Modifier.weight(1f).glass(RoundedCornerShape(21.dp)).padding(horizontal = 16.dp, vertical = 11.dp)) {
                    if (text.isEmpty()) Text("Message", color = EB.tertiary, style = bodyStyle(16))
                    BasicTextField(
                        text, { text = it; if (it.isNotBlank()) live.typing(id) }, Modifier.fillMaxWidth(),
                        textStyle = bodyStyle(16).copy(color = Color.White), cursorBrush = SolidColor(EB.games), maxLines = 4,
                    )
                }
                val sendable = text.isNotBlank()
                Box(
                    Modifier.size(42.dp).background(if (sendable) EB.games else EB.surfaceHigh, CircleShape).pressable(enabled = sendable) {
                        val sent = text.trim()
                        text = ""; error.value = ""
                        scope.launch {
                            try { store.send(id, sent); messages.value = store.messages(id) }
                            catch (e: Exception) { error.value = e.message ?: "Envoi impossible."; text = sent }
                        }
                    }.semantics { contentDescription = "Envoyer" },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp), tint = if (sendable) EB.bg else EB.tertiary) }
            }
        }
        reacting.value?.let { m ->
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).pressable { reacting.value = null }, contentAlignment = Alignment.Center) {
                Row(Modifier.background(EB.surfaceHigh, CircleShape).padding(horizontal = 10.dp, vertical = 6.dp)) {
                    reactions.forEach { e ->
                        Text(e, Modifier.pressable(haptic = true) { reacting.value = null; reactToMessage(scope, store, id, messages, error, m, e) }.padding(6.dp), style = bodyStyle(28))
                    }
                }
            }
        }
    }
    if (inviting) {
        ActionSheet("Inviter à jouer", "$name reçoit une invitation dans ton salon privé.",
            games.filter { it.id in playableGames }.map { g -> SheetAction(g.title) { onInvite(g) } },
            onDismiss = { inviting = false })
    }
}

/** An invitation into a room: the game, and for the friend a button that joins the room by its code. */
@Composable
internal fun InviteCard(m: JSONObject, me: Boolean, games: List<Game>, connected: Boolean, onJoin: () -> Unit) {
    val game = games.firstOrNull { it.id == m.optString("gameId") }
    Column(
        Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(21.dp)).background(EB.surfaceHigh)
            .border(1.dp, if (me) EB.games else EB.hairline, RoundedCornerShape(21.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GameGlyph(game?.id.orEmpty(), 40.dp)
            Column {
                Text(game?.title ?: "Invitation", style = bodyStyle(16, FontWeight.SemiBold))
                Text("Salon ${m.optString("roomCode")}", color = EB.secondary, style = bodyStyle(13))
            }
        }
        Text(m.optString("text"), style = bodyStyle(14))
        if (!me) Text(
            "Rejoindre", Modifier.fillMaxWidth().background(if (connected) EB.games else EB.hairline, CircleShape)
                .pressable(enabled = connected, onClick = onJoin).padding(vertical = 9.dp),
            color = if (connected) EB.bg else EB.tertiary, style = bodyStyle(15, FontWeight.SemiBold), textAlign = TextAlign.Center,
        )
    }
}

/** A GIF message: its media loaded and animated through Coil. */
@Composable
internal fun GifBubble(media: JSONObject, me: Boolean) {
    val ratio = media.optDouble("width", 1.0) / media.optDouble("height", 1.0)
    AsyncImage(
        media.optString("url"), "GIF",
        Modifier.width(220.dp).aspectRatio(if (ratio > 0) ratio.toFloat() else 1f).clip(RoundedCornerShape(18.dp)).background(EB.surfaceHigh)
            .border(1.dp, if (me) EB.games else EB.hairline, RoundedCornerShape(18.dp)),
        contentScale = ContentScale.Crop,
    )
}

/** Toggles [emoji] on [m] and puts the message the server returns in its place. */
internal fun reactToMessage(
    scope: CoroutineScope, store: GamesViewModel, id: String, messages: MutableState<List<JSONObject>>, error: MutableState<String>,
    m: JSONObject, emoji: String,
) {
    scope.launch {
        try {
            val updated = store.request("messages/$id/${m.getString("id")}/react", "POST", JSONObject().put("emoji", emoji)).getJSONObject("message")
            messages.value = messages.value.map { if (it.optString("id") == updated.optString("id")) updated else it }
        } catch (e: Exception) { error.value = e.message ?: "Réaction impossible." }
    }
}
