/*
 * Renders one player's view of an online Imposter match from the JSON table in OnlineState, and
 * picks a title, a board and an input area from the table's "phase" string. Player actions go out
 * through store.send as an event name plus a small JSONObject, and the screen changes only when a
 * new table arrives in state. Local UI state (draft text, secret panel, sent flag, notebook
 * dialog) is keyed to phase, cycle, speaker or round, so it resets whenever the server moves the
 * game on. The countdown is computed from the table's "left" seconds and the time the state was
 * received.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import org.json.JSONObject

import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState
import world.earthbet.android.data.rows

/** Écran de partie en ligne de l'Imposteur : indices, votes et dernier mot. */
@Composable
fun IntruMatch(state: OnlineState, store: OnlineGames, onQuit: () -> Unit) {
    val table = state.table
    val phase = table.optString("phase")
    val seats = table.rows("seats")
    // A missing "me" gives -1, so mySeat is null and alive is false, which blocks voting below.
    val me = table.optInt("me", -1)
    val mySeat = seats.getOrNull(me)
    val alive = mySeat?.optBoolean("alive") == true
    val speaker = table.optInt("speaker", -1)
    // True only in phase "guess" when the pending guess belongs to my seat and its text is still
    // null, meaning nothing has been guessed yet.
    val guessing = phase == "guess" && table.optJSONObject("guess")?.optInt("seat") == me &&
        table.optJSONObject("guess")?.isNull("text") == true
    val canWrite = (phase == "clues" && speaker == me) || guessing

    // Keying on phase, cycle and speaker clears the draft whenever the turn changes, so a clue
    // typed for one turn never carries into the next. rememberSaveable keeps the draft across
    // configuration changes.
    var text by rememberSaveable(phase, table.optInt("cycle"), speaker) { mutableStateOf("") }
    var showSecret by rememberSaveable(table.optInt("round")) { mutableStateOf(false) }
    // This flag blocks a second submit after a successful send. It uses plain remember, so it is
    // not restored after the activity is recreated.
    var sentClue by remember(phase, table.optInt("cycle"), speaker) { mutableStateOf(false) }
    // A server notice or a lost connection clears the flag, which re-enables the send button so
    // the player can retry.
    LaunchedEffect(state.notice, state.connected) { if (state.notice != null || !state.connected) sentClue = false }
    // Hides the secret word on every phase change. The rememberSaveable key above also resets it
    // each round.
    LaunchedEffect(phase) { showSecret = false }
    var showNotebook by remember { mutableStateOf(false) }
    // The remaining seconds are derived from the server's "left" value and state.receivedAt. If
    // "left" is absent, it counts as 0.0.
    val remaining = matchRemaining(table.optDouble("left", 0.0), state.receivedAt)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // If the table lacks these fields, the subtitle falls back to round 1 of 2, cycle 1.
        MatchHeader(
            title = "IMPOSTOR",
            subtitle = "Manche ${table.optInt("round", 1)}/${table.optInt("rounds", 2)} · Tour ${table.optInt("cycle", 1)}",
            onQuit = onQuit
        )
        // A null pairThemeLabel shows the generic prompt instead of the theme.
        Text(
            if (table.isNull("pairThemeLabel")) "Trouve l'imposteur"
            else table.optString("pairThemeLabel"),
            modifier = Modifier.fillMaxWidth(),
            color = EB.games,
            textAlign = TextAlign.Center,
            style = bodyStyle(12, FontWeight.Bold)
        )

        // Any phase not listed, including "waiting", falls through to the word-discovery title.
        val title = when (phase) {
            "reveal" -> "Le verdict"
            "clues" -> if (speaker == me) "Ton indice" else "À ${seats.getOrNull(speaker)?.optString("name").orEmpty()} de parler"
            "vote" -> "Qui est l'imposteur ?"
            "guess" -> "Le dernier mot"
            "roundOver" -> "Manche terminée"
            else -> "Découvre ton mot"
        }
        Text(title, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = displayStyle(24))
        Text("${remaining}s", modifier = Modifier.fillMaxWidth(), color = EB.secondary, textAlign = TextAlign.Center)

        // The board shrinks from 300dp to 190dp while the input is shown, leaving room for the
        // field and the button.
        val boardHeight = if (canWrite) 190.dp else 300.dp
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(boardHeight).padding(horizontal = 24.dp)) {
            when {
                // Only living seats appear during clues. Each clue is placed by its "seat" number.
                phase == "clues" -> BoardCompact(seats = seats.filter { it.optBoolean("alive") }, items = table.rows("clues"), nameFor = { it.optInt("seat") }, textFor = { it.optString("text") }, tint = EB.games)
                phase == "vote" -> TurnTable(seats = seats, accent = EB.games) { seat ->
                    SeatToken(seat = seat, selected = table.optInt("voted", -1) == seat.optInt("seat"), tint = if (alive && seat.optBoolean("alive")) EB.games else EB.muted, mine = seat.optInt("seat") == me) {
                        if (alive && seat.optBoolean("alive")) store.send("intru_vote", JSONObject().put("seat", seat.optInt("seat")))
                    }
                }
                phase == "guess" -> {
                    val guess = table.optJSONObject("guess")
                    // Only the guessing seat is shown. If "guess" is missing, getOrNull(-1) yields
                    // null and the table gets a single null seat.
                    TurnTable(seats = listOf(seats.getOrNull(guess?.optInt("seat") ?: -1)), accent = EB.games) { seat ->
                        val dark = guess?.isNull("text") == true
                        Mug(seat = seat, spotlight = true, caption = "devine", showBubble = !dark, tint = EB.games, mine = seat?.optInt("seat") == me)
                        Text(if (dark) "(silence)" else "« ${guess?.optString("text").orEmpty()} »", color = EB.secondary, style = bodyStyle(12), maxLines = 2)
                        if (table.isNull("theyWord")) {
                            Text("Civil elimine, il peut encore deviner", color = EB.muted, style = bodyStyle(11), maxLines = 2)
                        }
                    }
                }
                // The round's outcome sits at the table's centre; no vote is taken in this phase.
                phase == "roundOver" -> IntruRoundTable(table, false, seats, me, phase, alive, state, store, speaker)
                // This branch is reached only for phases not matched above whose table has no
                // "theyWord". My own role comes from the table's top-level "role", and other
                // players' roles come from their seats. Words are revealed on the token only for
                // seats marked not alive. Example: a seat with role "intrus" and a blank wordIntru
                // shows "(caché)".
                table.isNull("theyWord") -> TurnTable(seats = seats, accent = EB.games) { seat ->
                    val role = if (seat.optInt("seat") == me) table.optString("role") else seat.optString("role") ?: "civil"
                    Mug(seat = seat, showSuspect = false, showRole = true, showWordText = seat.optBoolean("alive", true) == false, tint = EB.games, mine = seat.optInt("seat") == me)
                    val word = when (role) {
                        "intrusBlanc" -> "(mot vide)"
                        "intrus" -> table.optString("wordIntru").ifBlank { "(caché)" }
                        "civil" -> table.optString("wordCivil").ifBlank { "(caché)" }
                        else -> "(sans mot)"
                    }
                    Text(word, color = EB.games, style = bodyStyle(11, FontWeight.Bold), maxLines = 2)
                }
                else -> TurnTable(seats = seats, accent = EB.games) { seat ->
                    val seatRole = if (seat.optInt("seat") == me) table.optString("role") else seat.optString("role") ?: "civil"
                    Mug(seat = seat, showRole = true, showWordText = true, tint = EB.games, mine = seat.optInt("seat") == me)
                    val word = when (seatRole) {
                        "intrusBlanc" -> "(mot vide)"
                        "intrus" -> table.optString("wordIntru").ifBlank { "(caché)" }
                        else -> table.optString("wordCivil").ifBlank { "(caché)" }
                    }
                    Text(word, color = EB.games, style = bodyStyle(11, FontWeight.Bold), maxLines = 2)
                }
            }
        }

        if (canWrite) {
            Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Each keystroke is cut to 80 characters, so pasted text can never exceed that
                // length.
                TextField(text, { text = it.take(80) }, modifier = Modifier.fillMaxWidth(), placeholder = { Text(if (guessing) "Le mot des civils" else "Ton indice, sans révéler ton mot") }, singleLine = true)
                state.notice?.let { Text(it, color = EB.games, style = bodyStyle(13)) }
                // The button is enabled only for non-blank text, a live connection, and no
                // successful send yet on this turn.
                PlayButton(if (guessing) "Deviner" else "Envoyer mon indice", text.isNotBlank() && state.connected && !sentClue) {
                    // The event name depends on guessing, and the text is trimmed before sending.
                    // sentClue takes send's result, so a send that returns false leaves the button
                    // active.
                    sentClue = store.send(if (guessing) "intru_guess" else "intru_clue", JSONObject().put("text", text.trim()))
                }
            }
        }
        Row(modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { showSecret = !showSecret }, modifier = Modifier.weight(1f)) {
                Text(if (showSecret) "Masquer mon mot" else "Voir mon mot")
            }
            OutlinedButton(onClick = { showNotebook = true }, modifier = Modifier.weight(1f)) {
                Text("Carnet", style = bodyStyle(12, FontWeight.Black))
            }
        }
        // The panel appears only once the table has fields and the phase is not "waiting".
        if (showSecret && table.length() > 0 && phase != "waiting") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).background(EB.surface, RoundedCornerShape(22.dp)).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // A null "word" is shown as "Fantôme" instead of an empty string.
                Text(if (table.isNull("word")) "Fantôme" else table.optString("word"), color = EB.games, style = displayStyle(28))
                val role = table.optString("role")
                // Roles other than the three listed get the generic reminder line.
                val line = when (role) {
                    "intrus" -> "Tu es l'Imposteur."
                    "fantome" -> "Tu n'as pas de mot. Écoute les autres."
                    "civil" -> "Tu es Civil."
                    else -> "Garde ton mot secret."
                }
                Text(line, color = EB.secondary, style = bodyStyle(13))
            }
        }
    }
    // The dialog sits outside the scrolling Column, so it overlays the whole screen. It lists
    // every clue in the order the table gives them.
    if (showNotebook) {
        AlertDialog(
            onDismissRequest = { showNotebook = false },
            confirmButton = {
                TextButton(onClick = { showNotebook = false }) {
                    Text("OK", color = EB.secondary, style = bodyStyle(13, FontWeight.Black))
                }
            },
            title = { Text("Carnet", style = bodyStyle(22, FontWeight.Black)) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    // Each clue's author is looked up by seat index. An index with no matching
                    // seat prints the name as null through the string template.
                    table.rows("clues").forEach { clue ->
                        Text("${seats.getOrNull(clue.optInt("seat"))?.optString("name")}: ${clue.optString("text")}")
                    }
                }
            }
        )
    }
}
