package world.earthbet.android.ui

import android.os.SystemClock
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.ceil
import kotlin.math.min
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState
import world.earthbet.android.data.rows

// ─────────────────────────────────────────────────────────── QUIZ

// Color for wrong answers and misses.
private val Rose = Color(0xFFC8685A)

/**
 * Online quiz match: progress timeline, live scoreboard, a ring-timed question
 * card with its answers, and a feedback strip under the answers.
 */
@Composable
private fun QuizMatch(state: OnlineState, store: OnlineGames, onQuit: () -> Unit) {
    val q = state.question
    // -1 while no question has arrived; the timeline then highlights no segment.
    val index = q?.optInt("index") ?: -1
    // optInt never yields null, so the settings value and the default of 8 apply only while there
    // is no question.
    val total = q?.optInt("total") ?: state.match?.optJSONObject("settings")?.optInt("rounds") ?: 8
    val players = state.match?.rows("players") ?: emptyList()
    // With no question, seconds is 0, so remaining is 0 and the answer buttons stay disabled.
    val seconds = q?.optDouble("seconds") ?: 0.0
    val view = LocalView.current

    // One monotonic clock shared by the ring and the haptic countdown,
    // refreshed every 50 ms.
    val nowState = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on receivedAt, so each new state restarts the ticker. The loop ends when this
    // composable leaves the composition.
    LaunchedEffect(state.receivedAt) {
        while (true) {
            nowState.longValue = SystemClock.elapsedRealtime()
            delay(50)
        }
    }
    // Seconds left, measured from when the latest state arrived and clamped at zero. With seconds
    // = 10 and 3500 ms elapsed, remaining is 6.5.
    val remaining = (seconds - (nowState.longValue - state.receivedAt) / 1000.0).coerceAtLeast(0.0)
    // Answering is open only between a question arriving and its reveal.
    val asking = q != null && state.reveal == null

    // Distinct haptic countdown (<=3s) while you can still answer. `whole` only
    // ticks once per second so the soft tick fires at most once per second.
    val whole = ceil(remaining).toInt()
    // The effect is keyed on the whole-second value, so it runs once each time `whole` changes.
    // With 2.4 s left, `whole` is 3. Nothing fires once a choice is made or after the reveal.
    LaunchedEffect(whole) { if (asking && state.choice == null && whole in 1..3) Haptics.soft(view) }

    val reveal = state.reveal
    val results = reveal?.rows("results") ?: emptyList()
    // Your own result row for this reveal; null before the reveal or if the server sent no row for
    // you.
    val mine = results.firstOrNull { it.optString("userId") == store.myId }

    // Streak = consecutive correct rounds counting back from the current index.
    var streak = 0
    var i = index
    // The walk stops at the first index whose entry is not true, and a missing entry counts as not
    // true. So the current round adds to the streak only once its result is recorded. With true at
    // indexes 3, 4 and 5 and index 5, the streak is 3. While index is -1 it stays 0.
    while (state.myResults[i] == true) {
        streak++
        i--
    }
    // `index` is 0-based (-1 while awaiting the first question); shownCount is
    // the 1-based question counter.
    val shownCount = min(index + 1, total).coerceAtLeast(1)

    Column(Modifier.fillMaxSize()) {
        MatchHeader("QUIZ", "Question $shownCount / $total", onQuit)

        // Segmented progress timeline: results fill in, the asked question glows.
        Row(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            repeat(total) { i ->
                val result = state.myResults[i]
                // A recorded result wins over the current-question highlight, so an answered
                // segment keeps its green or rose color.
                val fill = when {
                    result == true -> EB.bright
                    result == false -> Rose
                    i == index -> EB.games
                    else -> Color.White.copy(alpha = 0.12f)
                }
                // Only the current, unanswered segment glows.
                Box(
                    Modifier
                        .weight(1f)
                        .height(5.dp)
                        .shadow(
                            elevation = if (i == index && result == null) 5.dp else 0.dp,
                            shape = CircleShape,
                            ambientColor = EB.games,
                            spotColor = EB.games
                        )
                        .background(fill, CircleShape)
                )
            }
        }

        // Scoreboard: the ring shows each player's answer state (green right /
        // rose wrong), a ✓ stamp once they lock in, a crown on the unique
        // leader with a positive score, and the per-question gain under the total.
        val leader = players.maxByOrNull { state.scores[it.optString("userId")] ?: 0 }
            .takeIf { l -> l != null && (state.scores[l.optString("userId")] ?: 0) > 0 && players.count { p -> (state.scores[p.optString("userId")] ?: 0) == (state.scores[l.optString("userId")] ?: 0) } == 1 }
        Row(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (player in players) {
                val id = player.optString("userId")
                val isMe = id == store.myId
                // This player's result for the revealed question; null while the question is still
                // asked.
                val r = results.firstOrNull { it.optString("userId") == id }
                // Before the reveal only your own ring is tinted. Other players get a transparent
                // border of the same width, so every avatar keeps the same size and alignment.
                val ringColor = when {
                    r != null -> if (r.optBoolean("correct")) EB.bright else Rose
                    isMe -> EB.games.copy(alpha = 0.7f)
                    else -> Color.Transparent
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(contentAlignment = Alignment.TopStart) {
                        Box(Modifier.border(2.5.dp, ringColor, CircleShape)) {
                            Avatar(player.optString("name"), 52.dp)
                        }
                        // State stamp: locked-in check while the question is asked.
                        if (asking && state.answered.contains(id)) {
                            // The stamp shows only while asking, so it disappears as soon as the
                            // reveal replaces it with the ring color.
                            Box(
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .size(19.dp)
                                    .background(EB.bg, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Default.CheckCircle, null, Modifier.size(19.dp), EB.games)
                            }
                        }
                        // leader is null when the top score is 0 or shared. With scores 1200, 1200
                        // and 800, nobody gets a crown.
                        if (leader?.optString("userId") == id) {
                            Icon(
                                IosSymbols.crown,
                                contentDescription = null,
                                tint = Color(0xFFE3B55B),
                                modifier = Modifier.align(Alignment.TopCenter).offset(y = (-11).dp).size(14.dp)
                            )
                        }
                    }
                    // Your own entry is labelled "Toi" instead of your name.
                    Text(
                        if (isMe) "Toi" else player.optString("name"),
                        color = EB.secondary,
                        maxLines = 1,
                        style = bodyStyle(12)
                    )
                    Text(
                        "${state.scores[id] ?: 0}",
                        style = displayStyle(14).copy(fontWeight = FontWeight.ExtraBold)
                    )
                    // Reserved per-question slot (blank until the reveal) so
                    // the row never reflows as the +gain appears.
                    Box(Modifier.height(16.dp), contentAlignment = Alignment.TopStart) {
                        r?.let {
                            // A gain of zero or less prints as "0" in the tertiary color.
                            val gain = it.optInt("gain")
                            Text(
                                if (gain > 0) "+$gain" else "0",
                                color = if (gain > 0) EB.bright else EB.tertiary,
                                style = bodyStyle(12, FontWeight.Bold)
                            )
                        }
                    }
                }
            }
        }

        // No question yet means you are waiting for the first one, so only the waiting text shows.
        if (q == null) {
            Text(
                "La première question arrive…",
                Modifier.fillMaxWidth().padding(top = 40.dp),
                color = EB.secondary,
                style = bodyStyle(14),
                textAlign = TextAlign.Center
            )
        } else {
            // Animated question swap: the question card and its answers slide
            // together, keyed on `index`.
            AnimatedContent(
                targetState = index,
                transitionSpec = {
                    (slideInHorizontally { it } + fadeIn()) togetherWith
                        (slideOutHorizontally { -it } + fadeOut())
                },
                label = "question"
            ) {
                // Scrollable column holding the question card.
                Column(
                    Modifier
                        .padding(horizontal = 20.dp)
                        .padding(top = 16.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(listOf(EB.surfaceHigh, EB.surface)),
                            RoundedCornerShape(28.dp)
                        )
                        .border(1.dp, EB.hairline, RoundedCornerShape(28.dp))
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Category pill + ring timer on the card's top line.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            q.optString("category").uppercase(),
                            Modifier
                                .height(26.dp)
                                .background(EB.games.copy(alpha = 0.13f), CircleShape)
                                .padding(horizontal = 11.dp)
                                .wrapContentHeight(),
                            color = EB.games,
                            maxLines = 1,
                            style = bodyStyle(11, FontWeight.SemiBold),
                            letterSpacing = 1.3.sp
                        )
                        Spacer(Modifier.weight(1f))
                        // Ring timer drained by the remaining seconds.
                        QuizTimerRing(remaining, seconds, asking)
                    }
                    Text(
                        q.optString("text"),
                        Modifier.fillMaxWidth().heightIn(min = 78.dp),
                        style = bodyStyle(24, FontWeight.Bold).copy(lineHeight = 30.sp)
                    )
                    // The answers.
                    val choices = q.optJSONArray("choices")
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // count is 0 when "choices" is absent, so the non-null assertion on
                        // choices below is reached only when the array exists.
                        val count = choices?.length() ?: 0
                        repeat(count) { i ->
                            val st = when {
                                // After the reveal the right answer always shows as correct, even
                                // if it was your pick. Your pick shows as wrong only when it
                                // differs. Every other answer is dimmed.
                                reveal != null ->
                                    if (reveal.optInt("answer") == i) "correct"
                                    else if (state.choice == i) "wrong" else "dimmed"
                                // Before the reveal, every answer stays idle until you pick one.
                                // Then your pick is selected and the rest are dimmed.
                                state.choice == null -> "idle"
                                state.choice == i -> "selected"
                                else -> "dimmed"
                            }
                            // Only an idle answer can be tapped. So one tap locks the answer for
                            // the round, and nothing can be tapped after the reveal, when time
                            // runs out or while disconnected.
                            AnswerButton(
                                letter = ('A' + i).toString(),
                                text = choices!!.getString(i),
                                state = st,
                                enabled = state.connected && st == "idle" && remaining > 0
                            ) {
                                // The haptic fires before the answer is sent, so the tap is felt
                                // immediately.
                                Haptics.soft(view)
                                store.answer(i)
                            }
                        }
                    }

                    // Feedback strip under the answers.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Feedback needs both a reveal and your own result row; without the row
                        // only the choice-based branch below can show.
                        if (reveal != null && mine != null) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                when {
                                    // Not answering is checked before correctness, so a missing
                                    // choice always reads as too slow, whatever the result row
                                    // says.
                                    state.choice == null ->
                                        FeedbackLabel(Icons.Default.HourglassBottom, "Trop lent", Rose)
                                    mine.optBoolean("correct") -> {
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                                        ) {
                                            FeedbackLabel(Icons.Default.CheckCircle, "Bonne réponse", EB.bright)
                                            // Gain chip.
                                            Text(
                                                "+${mine.optInt("gain")}",
                                                Modifier
                                                    .height(26.dp)
                                                    .background(EB.bright, CircleShape)
                                                    .padding(horizontal = 10.dp)
                                                    .wrapContentHeight(),
                                                color = EB.bg,
                                                style = displayStyle(14).copy(fontWeight = FontWeight.ExtraBold)
                                            )
                                            // 🔥 ×N streak chip from ×2.
                                            if (streak >= 2) {
                                                // The streak chip appears from two correct answers
                                                // in a row.
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                                                ) {
                                                    Icon(
                                                        Icons.Default.LocalFireDepartment,
                                                        null, Modifier.size(14.dp), Color(0xFFE3B55B)
                                                    )
                                                    Text(
                                                        "×$streak",
                                                        color = Color(0xFFE3B55B),
                                                        style = displayStyle(13).copy(fontWeight = FontWeight.ExtraBold)
                                                    )
                                                }
                                            }
                                        }
                                        // A gain above 500 is split into 500 for the answer plus
                                        // the rest for speed. A gain of 740 reads "500 … · 240 de
                                        // rapidité". A gain of 500 or less shows no breakdown.
                                        if (mine.optInt("gain") > 500)
                                            Text(
                                                "500 pour la réponse · ${mine.optInt("gain") - 500} de rapidité",
                                                color = EB.secondary,
                                                style = bodyStyle(12)
                                            )
                                    }
                                    else -> FeedbackLabel(Icons.Default.Cancel, "Raté", Rose)
                                }
                            }
                        } else if (state.choice != null) {
                            // This also shows after a reveal that has no row for you, as long as
                            // you had picked an answer.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Icon(Icons.Default.Lock, null, Modifier.size(13.dp), EB.secondary)
                                Text(
                                    "Réponse verrouillée · en attente des autres",
                                    color = EB.secondary,
                                    style = bodyStyle(13, FontWeight.Medium)
                                )
                            }
                        }
                    }
                }
                }
            }
        }
        // Takes the leftover height so the footer sits at the bottom.
        Spacer(Modifier.weight(1f))
        Text(
            "Partie en ligne",
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            color = EB.tertiary,
            style = bodyStyle(11),
            textAlign = TextAlign.Center
        )
    }
}
