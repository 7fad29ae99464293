/*
 * Renders the online match flow for Compose: MatchScreen reads one OnlineState and, in a fixed
 * order, shows a launch countdown, the final results, a preparation screen or the quiz, unobet or
 * intrubet match body. All user actions go back through OnlineGames (leave, answer, rematch),
 * while every screen only reads state and never writes it. Time-based displays do not trust a
 * server clock: they combine a duration in seconds with state.receivedAt and tick a local
 * SystemClock.elapsedRealtime() value to count down. For unobet, once the countdown has run,
 * MatchScreen forces sensor landscape and hides the system bars, and the DisposableEffect hands
 * the original orientation back to the restorer when the effect ends. Quitting a running match
 * always goes through a confirmation ActionSheet, whether it comes from the back gesture or the
 * header's close button.
 */
package world.earthbet.android.ui

import androidx.compose.ui.graphics.Color
import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState
import world.earthbet.android.data.rows
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import kotlin.math.ceil
import kotlinx.coroutines.delay
import world.earthbet.android.R
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlin.math.min
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Check
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.ui.draw.clip
import org.json.JSONObject
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleIn
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind

/**
 * Packed ARGB value; the leading FF alpha makes it fully opaque. Color for wrong answers and misses.
 */
private val Rose = Color(0xFFC8685A)

/**
 * Routes one match to its screen. The ordering in the `when` below matters: a finished match
 * always shows results, and the countdown only runs once per matchId before any game body appears.
 */
@Composable
fun MatchScreen(state: OnlineState, store: OnlineGames) {
    // The safe cast yields null when the context is not an Activity; every orientation and window
    // call below is chained with `?.`, so those steps are then skipped rather than failing.
    val activity = LocalContext.current as? Activity
    // Orientation d'origine, mémorisée par partie (clé gameId) et rendue à la
    // sortie de l'écran.
    val lastOrientation = rememberSaveable(state.gameId) {
        // With no Activity there is nothing to read, so the saved value falls back to
        // SCREEN_ORIENTATION_UNSPECIFIED.
        activity?.requestedOrientation
            ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    // Saved across activity recreation and keyed on matchId, so an activity recreation, such as
    // one the switch to landscape can trigger, does not replay the countdown, while a new match
    // starts again from false.
    var launched by rememberSaveable(state.matchId) { mutableStateOf(false) }
    // Plain remember rather than rememberSaveable, so an open quit sheet is not restored after the
    // activity is recreated.
    var confirmQuit by remember { mutableStateOf(false) }
    // Unobet se joue en paysage, barres système masquées, une fois le match
    // lancé.
    DisposableEffect(state.gameId, activity, launched) {
        // Both the window and its insets controller stay null without an Activity; the later
        // `chrome?.` calls then do nothing.
        val window = activity?.window
        val chrome = window?.let {
            WindowCompat.getInsetsController(it, it.decorView)
        }
        // Only unobet changes orientation and bars, and only after launch; the other games keep
        // the current orientation.
        if (state.gameId == "unobet" && launched) {
            activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            // With this behaviour, a swipe from the edge reveals the bars temporarily and they
            // hide again on their own.
            chrome?.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            chrome?.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Rétablit l'orientation d'origine et les barres système (sauf pendant un changement de configuration).
        OrientationAndBarsRestorer(activity, lastOrientation, chrome)
    }
    // Retour système : quitte directement un match terminé, sinon demande
    // confirmation.
    val finished = state.result != null ||
        state.table.optString("phase") == "matchOver"
    // The handler is registered for as long as MatchScreen is composed. It sees the `finished`
    // value from the latest recomposition, so a match that ends while the user is on this screen
    // switches the back gesture to leaving directly.
    BackHandler {
        if (finished) {
            // A finished match has no progress left to lose, so no confirmation is needed.
            store.leave()
        } else {
            confirmQuit = true
        }
    }
    // The reconnection banner takes its natural height, and the weighted Box below fills whatever
    // height is left.
    Column(Modifier.fillMaxSize()) {
        // Shown as long as the store reports the connection lost; the match content stays visible
        // underneath it.
        if (!state.connected) {
            Text("Reconnexion en cours…",
                Modifier.fillMaxWidth().background(EB.surfaceHigh).padding(12.dp),
                color = EB.games)
        }
        // Contenu du match sous le bandeau de reconnexion.
        Box(Modifier.weight(1f)) {
        // Example: if state.result arrives while `launched` is still false, `finished` is true,
        // the first branch is skipped, and results appear without any countdown.
        when {
            // Compte à rebours avant le lancement du match.
            !launched && !finished -> LaunchCountdown(state, store.myId) { launched = true }
            // Finished covers both a result payload and a table whose phase reads matchOver.
            finished -> MatchResults(state, store)
            // Preparation is shown before the first question arrives: an empty table, a waiting
            // phase, or for unobet an empty hand with every seat count at zero. An empty seats
            // list also counts, because all() is true on an empty list.
            state.question == null
                && (state.table.length() == 0 || state.table.optString("phase") == "waiting"
                    || (state.gameId == "unobet"
                        && rows(state.table, "hand").isEmpty()
                        && rows(state.table, "seats").all { it.optInt("count") == 0 })) ->
                MatchPreparation(state) { confirmQuit = true }
            // Once a question exists or the table has moved on, the game id picks the match body;
            // an id matching none of these branches leaves the Box empty.
            state.gameId == "quizbet" ->
                QuizMatch(state, store) { confirmQuit = true }
            // The unobet body is reached only after `launched` is true, which is when the
            // DisposableEffect above has switched to landscape.
            state.gameId == "unobet" ->
                UnoMatch(state, store) { confirmQuit = true }
            state.gameId == "intrubet" ->
                IntruMatch(state, store) { confirmQuit = true }
        }
        }
    }
    // Dismissing the sheet just clears the flag; only the destructive action calls store.leave().
    if (confirmQuit) {
        ActionSheet("Quitter la partie ?", "Ta progression dans cette partie sera perdue.",
            listOf(SheetAction("Quitter", destructive = true) { store.leave() }),
            onDismiss = { confirmQuit = false })
    }
}

// Shared by the match screens: the match header bar and the
// remaining-time countdown.

@Composable
fun MatchHeader(title: String, subtitle: String, onQuit: () -> Unit) {
    // The close button sits on the left, the weighted column takes all the remaining width, and
    // the globe sits on the right, so the title is centred between the two end items.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Every match screen passes an onQuit that opens the confirmation sheet rather than
        // leaving at once.
        GlassCircleButton(Icons.Default.Close, "Quitter la partie", onQuit)
        // Panneau central : occupe la place restante entre le bouton et le globe.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(title, style = displayStyle(15))
            Text(subtitle, style = bodyStyle(12), color = EB.secondary)
        }
        // Decorative only: the null contentDescription keeps it out of accessibility
        // announcements.
        Image(
            painterResource(R.drawable.globe_coral),
            contentDescription = null,
            modifier = Modifier.size(34.dp).alpha(0.9f),
        )
    }
}

// Secondes restantes, décomptées localement depuis la réception.
@Composable
fun matchRemaining(seconds: Double, received: Long): Int {
    // Held as Compose state, so each write from the loop below recomposes whoever reads the
    // returned value.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // A new `received` timestamp cancels the old loop and starts a new one. The loop ends only
    // when the caller leaves composition, because its coroutine is then cancelled.
    LaunchedEffect(received) {
        while (true) {
            now.longValue = SystemClock.elapsedRealtime()
            // A 200 ms refresh is enough for a whole-second display; the ceil below hides the
            // sub-second jitter.
            delay(200)
        }
    }
    // Elapsed time is measured on the same monotonic clock that produced `received`, so a change
    // to the wall-clock time does not affect it.
    val elapsed = (now.longValue - received) / 1000.0
    // Example: seconds = 3.0 and 1.2 s elapsed gives 1.8, which rounds up to 2. A value still
    // shows 1 until the time has fully run out, and it is clamped so it never goes below 0.
    return ceil((seconds - elapsed).coerceAtLeast(0.0)).toInt()
}

// ─────────────────────────────────────────────────────────── QUIZ


/**
 * Online quiz match: progress timeline, live scoreboard, a ring-timed question
 * card with its answers, and a feedback strip under the answers.
 */
@Composable
private fun QuizMatch(state: OnlineState, store: OnlineGames, onQuit: () -> Unit) {
    // Null until the server sends the first question; several values below fall back to defaults
    // in that case.
    val q = state.question
    // An index of -1 means no question has arrived yet; it matches no timeline segment.
    val index = q?.optInt("index") ?: -1
    // With org.json, optInt returns 0 for a missing key. So the settings rounds and then 8 are
    // used only when the question or settings object itself is null, not when the object lacks the
    // key.
    val total = q?.optInt("total") ?: state.match?.optJSONObject("settings")?.optInt("rounds") ?: 8
    val players = state.match?.rows("players") ?: emptyList()
    // A missing question gives 0.0 seconds, so remaining stays at 0 and the answer buttons cannot
    // be enabled.
    val seconds = q?.optDouble("seconds") ?: 0.0
    // The host view is the target for the haptic feedback calls below.
    val view = LocalView.current

    // One monotonic clock shared by the ring and the haptic countdown,
    // refreshed every 50 ms.
    val nowState = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The same restart-on-receipt pattern as matchRemaining, but at 50 ms, so the ring's arc
    // drains smoothly instead of in steps.
    LaunchedEffect(state.receivedAt) {
        while (true) {
            nowState.longValue = SystemClock.elapsedRealtime()
            delay(50)
        }
    }
    // Example: seconds = 15 and 4.3 s since receipt gives a remaining value of 10.7; it stays at
    // 0.0 once time is up.
    val remaining = (seconds - (nowState.longValue - state.receivedAt) / 1000.0).coerceAtLeast(0.0)
    // Asking means a question is on screen and the reveal has not arrived yet.
    val asking = q != null && state.reveal == null

    // Distinct haptic countdown (<=3s) while you can still answer. `whole` only
    // ticks once per second so the soft tick fires at most once per second.
    val whole = ceil(remaining).toInt()
    // Keyed on the whole second, so the effect re-runs once per change. Remaining 3.02 → 2.98
    // moves whole from 4 to 3 and fires one tick, and 2 and 1 follow. Reaching 0, having chosen an
    // answer, or a reveal stops the ticks.
    LaunchedEffect(whole) { if (asking && state.choice == null && whole in 1..3) Haptics.soft(view) }

    // Null while asking; once set, it drives the answer colours, the score gains and the feedback
    // strip.
    val reveal = state.reveal
    val results = reveal?.rows("results") ?: emptyList()
    // My own entry in the reveal; the feedback strip shows only when it exists.
    val mine = results.firstOrNull { it.optString("userId") == store.myId }

    // Streak = consecutive correct rounds counting back from the current index.
    var streak = 0
    // The walk starts at the current index and moves backwards. It stops at the first index not
    // recorded as true, so during asking the current round is still unset and the streak is 0.
    var i = index
    // Example: rounds 3, 4 and 5 are true and round 2 is false; with index 5 the streak is 3.
    while (state.myResults[i] == true) {
        streak++
        i--
    }
    // `index` is 0-based (-1 while awaiting the first question); shownCount is
    // the 1-based question counter.
    val shownCount = min(index + 1, total).coerceAtLeast(1)

    // The Spacer at the bottom takes the spare height, so the footer stays at the bottom of the
    // screen.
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
            // One weighted segment per round, so the segments share the width equally; a total of
            // 0 draws none. This `i` shadows the streak counter above.
            repeat(total) { i ->
                val result = state.myResults[i]
                // A recorded result wins over the highlight, so the current question turns green
                // or rose as soon as its result is stored.
                val fill = when {
                    result == true -> EB.bright
                    result == false -> Rose
                    i == index -> EB.games
                    else -> Color.White.copy(alpha = 0.12f)
                }
                // The glow applies only to the current segment while it has no result yet.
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

        // A reconnection's notice, until the next question clears it.
        state.notice?.let { Text(it, Modifier.padding(horizontal = 20.dp).padding(top = 10.dp), color = EB.games, style = bodyStyle(13)) }

        // Scoreboard: the ring shows each player's answer state (green right /
        // rose wrong), a ✓ stamp once they lock in, a crown on the unique
        // leader with a positive score, and the per-question gain under the total.
        val leader = players.maxByOrNull { state.scores[it.optString("userId")] ?: 0 }
            .takeIf { l -> l != null && (state.scores[l.optString("userId")] ?: 0) > 0 && players.count { p -> (state.scores[p.optString("userId")] ?: 0) == (state.scores[l.optString("userId")] ?: 0) } == 1 }
        // For the crown, there must be a single strict top score above zero. Example: scores 900
        // and 900 give no crown (count is 2); 900 and 400 crown the first; all zeros crown no one.
        Row(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each player gets a weighted column, so avatars share the row equally whatever the
            // number of players.
            for (player in players) {
                val id = player.optString("userId")
                val isMe = id == store.myId
                // This player's reveal entry, if any; it is null for everyone while asking.
                val r = results.firstOrNull { it.optString("userId") == id }
                // After the reveal, correctness decides the colour; before it, only my own avatar
                // gets a faint ring, and the others get a transparent ring of the same width so
                // the layout does not shift.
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
                    // Stacks the ring, the stamp and the crown in one box, each placed with its
                    // own alignment.
                    Box(contentAlignment = Alignment.TopStart) {
                        Box(Modifier.border(2.5.dp, ringColor, CircleShape)) {
                            Avatar(player.optString("name"), 52.dp)
                        }
                        // State stamp: locked-in check while the question is asked.
                        if (asking && state.answered.contains(id)) {
                            // An opaque background disc behind the icon hides the avatar ring
                            // under the badge.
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
                        // `leader` is already null when there is no unique leader, so at most one
                        // crown is drawn.
                        if (leader?.optString("userId") == id) {
                            Icon(
                                IosSymbols.crown,
                                contentDescription = null,
                                tint = Color(0xFFE3B55B),
                                modifier = Modifier.align(Alignment.TopCenter).offset(y = (-11).dp).size(14.dp)
                            )
                        }
                    }
                    // My own column always reads "Toi" rather than my name.
                    Text(
                        if (isMe) "Toi" else player.optString("name"),
                        color = EB.secondary,
                        maxLines = 1,
                        style = bodyStyle(12)
                    )
                    // Players with no entry in scores show 0.
                    Text(
                        "${state.scores[id] ?: 0}",
                        style = displayStyle(14).copy(fontWeight = FontWeight.ExtraBold)
                    )
                    // Reserved per-question slot (blank until the reveal) so
                    // the row never reflows as the +gain appears.
                    Box(Modifier.height(16.dp), contentAlignment = Alignment.TopStart) {
                        // A gain of zero or below is shown as a grey "0" rather than as a signed
                        // value.
                        r?.let {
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

        // Only the placeholder replaces the card; the header, timeline and scoreboard stay
        // visible.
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
                // The card holds the category, the timer, the question, the answers and the
                // feedback, so all of them slide out together when the index changes.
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
                        // The category is upper-cased for display; a missing category gives an
                        // empty pill.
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
                        // Pushes the ring timer to the right edge of the card.
                        Spacer(Modifier.weight(1f))
                        // Ring timer drained by the remaining seconds.
                        QuizTimerRing(remaining, seconds, asking)
                    }
                    // The minimum height keeps short questions from making the card jump in size
                    // between rounds.
                    Text(
                        q.optString("text"),
                        Modifier.fillMaxWidth().heightIn(min = 78.dp),
                        style = bodyStyle(24, FontWeight.Bold).copy(lineHeight = 30.sp)
                    )
                    // The answers.
                    val choices = q.optJSONArray("choices")
                    // The answer rows sit in their own column with tighter spacing than the card.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A missing choices array gives a count of 0, so the loop body below runs
                        // only with a non-null array, which the `!!` relies on.
                        val count = choices?.length() ?: 0
                        // Each choice maps to one of five state strings that AnswerButton
                        // understands.
                        repeat(count) { i ->
                            val st = when {
                                // Example: with answer 2 and my choice 0, row 0 is "wrong", row 2
                                // is "correct", and rows 1 and 3 are "dimmed". With no choice,
                                // only the right answer stands out.
                                reveal != null ->
                                    if (reveal.optInt("answer") == i) "correct"
                                    else if (state.choice == i) "wrong" else "dimmed"
                                // Before the reveal, all rows stay idle until a choice exists;
                                // then the chosen row is "selected" and the rest are dimmed.
                                state.choice == null -> "idle"
                                state.choice == i -> "selected"
                                else -> "dimmed"
                            }
                            // The letter comes from character arithmetic: index 0 is 'A', 1 is
                            // 'B', and so on.
                            AnswerButton(
                                letter = ('A' + i).toString(),
                                text = choices!!.getString(i),
                                state = st,
                                enabled = state.connected && st == "idle" && remaining > 0
                            ) {
                                // The haptic fires on the tap itself; the choice is then sent
                                // through the store.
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
                        // The result feedback needs both a reveal and my own entry in it;
                        // otherwise the locked-in line or nothing is shown.
                        if (reveal != null && mine != null) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                when {
                                    // Having no choice is checked before the correctness flag, so
                                    // a player who never answered always sees "Trop lent".
                                    state.choice == null ->
                                        FeedbackLabel(Icons.Default.HourglassBottom, "Trop lent", Rose)
                                    // A correct answer shows a label, a gain chip and, from two in
                                    // a row, the streak chip.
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
                                                // The streak counts this round too, since the
                                                // reveal's outcome is expected to already be in
                                                // myResults when it reaches 2.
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
                                        // Example: a gain of 740 reads "500 pour la réponse · 240
                                        // de rapidité"; a gain of exactly 500 shows no breakdown.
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
                            // Shown after answering while the reveal has not arrived yet.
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
        // Takes the leftover height so the footer text sits at the bottom.
        Spacer(Modifier.weight(1f))
        // A fixed footer, shown under every quiz state.
        Text(
            "Partie en ligne",
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            color = EB.tertiary,
            style = bodyStyle(11),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * The icon and the text share one colour, which the caller picks for each outcome.
 */
@Composable
private fun FeedbackLabel(icon: ImageVector, text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon, null, Modifier.size(18.dp), color)
        Text(text, style = bodyStyle(16, FontWeight.Bold), color = color)
    }
}

/**
 * `running` is the caller's asking flag; without it the ring never turns red or pulses, even at 0.
 */
@Composable
private fun QuizTimerRing(remaining: Double, total: Double, running: Boolean) {
    // Danger covers the last three seconds while the question is still open, matching the haptic
    // countdown.
    val danger = running && remaining <= 3.0
    // In the last seconds the ring pulses, toggling every half second.
    val criticalPulse = danger && (remaining * 2).toInt() % 2 == 0
    // Example: remaining 2.7 gives 5.4, so 5 is odd and the scale is 1.0; remaining 2.3 gives 4.6,
    // so 4 is even and the scale is 1.07. The target therefore flips every half second and
    // tween(180) eases between the two.
    val pulse by animateFloatAsState(if (criticalPulse) 1.07f else 1f, tween(180), label = "beat")
    Box(
        Modifier
            .size(46.dp)
            .graphicsLayer { scaleX = pulse; scaleY = pulse },
        contentAlignment = Alignment.Center
    ) {
        // The 2 dp inset keeps the 4 dp stroke inside the 46 dp box, so it is not clipped.
        Canvas(
            Modifier
                .fillMaxSize()
                .padding(2.dp)
        ) {
            // A faint full circle is drawn first as the empty track under the coloured arc.
            drawCircle(Color.White.copy(alpha = 0.1f), style = Stroke(4.dp.toPx()))
            // Starting at -90° puts the arc's start at the top. Example: 7.5 s of 15 gives a
            // fraction of 0.5 and a 180° sweep; a total of 0 gives no arc.
            drawArc(
                color = if (danger) Rose else EB.games,
                startAngle = -90f,
                sweepAngle = (if (total > 0) (remaining / total).toFloat().coerceIn(0f, 1f) else 0f) * 360f,
                useCenter = false,
                style = Stroke(4.dp.toPx(), cap = StrokeCap.Round)
            )
        }
        // Same ceil rounding as the haptic countdown, so the number and the tick change together.
        Text(
            ceil(remaining).toInt().toString(),
            style = displayStyle(15).copy(fontWeight = FontWeight.ExtraBold),
            color = if (danger) Rose else Color.White
        )
    }
}

/**
 * `state` is one of "idle", "selected", "correct", "wrong" or "dimmed"; any other string falls to
 * the neutral styling.
 */
@Composable
private fun AnswerButton(letter: String, text: String, state: String, enabled: Boolean, onClick: () -> Unit) {
    val accent = when (state) { "correct" -> EB.bright; "wrong" -> Rose; else -> EB.games }
    // Idle and dimmed rows keep the neutral look: a thin hairline border and a grey letter badge.
    val mark = state == "idle" || state == "dimmed"
    val bg = when (state) { "wrong" -> Rose.copy(alpha = 0.16f); "correct" -> EB.bright.copy(alpha = 0.16f); "selected" -> EB.games.copy(alpha = 0.16f); else -> EB.surface }
    val border = when (state) { "wrong" -> Rose; "correct" -> EB.bright; "selected" -> EB.games; else -> EB.hairline }
    // A slight 1.2 % enlargement marks the chosen or correct row.
    val scale by animateFloatAsState(if (state == "selected" || state == "correct") 1.012f else 1f, label = "answer")
    // The graphicsLayer comes before background and border, so the scale and the dimming alpha
    // apply to the whole row. The padding comes after pressable, so the full row area reacts to
    // taps.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (state == "dimmed") 0.45f else 1f }
            .background(bg, RoundedCornerShape(20.dp)).border(if (mark) 1.dp else 1.5.dp, border, RoundedCornerShape(20.dp))
            .pressable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // In marked states, the letter badge takes the accent colour with dark text.
        Box(Modifier.size(32.dp).background(if (mark) EB.surfaceHigh else accent, CircleShape), contentAlignment = Alignment.Center) {
            Text(letter, color = if (mark) Color.White.copy(alpha = 0.8f) else EB.bg, style = displayStyle(14).copy(fontWeight = FontWeight.ExtraBold))
        }
        Text(text, Modifier.weight(1f), style = bodyStyle(17, FontWeight.SemiBold))
        // Only the wrong, correct and selected states get a trailing icon; idle and dimmed rows
        // have none.
        when (state) {
            "wrong" -> Icon(Icons.Default.Close, null, Modifier.size(16.dp), tint = Rose)
            "correct" -> Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = EB.bright)
            "selected" -> Icon(Icons.Default.Lock, null, Modifier.size(14.dp), tint = EB.games)
        }
    }
}

/**
 * Used whenever the match is finished; it supports both a result payload and a bare table ranking.
 */
@Composable
private fun MatchResults(state: OnlineState, store: OnlineGames) {
    val table = state.table
    // Prefers the result's ranking rows. Otherwise it builds them from the table's ranking array
    // of user ids, taking each score from the matching seat, or 0 when no seat matches.
    val ranking = state.result?.rows("ranking")
        ?: (0 until (table.optJSONArray("ranking")?.length() ?: 0)).map { i ->
            val id = table.optJSONArray("ranking")!!.getString(i)
            val seat = table.rows("seats").firstOrNull { it.optString("userId") == id }
            JSONObject().put("userId", id).put("score", seat?.optInt("score") ?: 0)
        }
    val players = state.match?.rows("players") ?: emptyList()
    // If the result carries an xp object that lacks my id, optInt gives 0. The table's xp is used
    // only when the result or its xp object is missing.
    val xp = state.result?.optJSONObject("xp")?.optInt(store.myId) ?: table.optInt("xp")
    val rank = ranking.indexOfFirst { it.optString("userId") == store.myId } + 1
    val title = when (rank) { 1 -> "Victoire !"; 2 -> "2e place"; 3 -> "3e place"; else -> "Bien joué" }
    val mine = ranking.firstOrNull { it.optString("userId") == store.myId }
    // Used for the first-place number and the winner's crown.
    val gold = Color(0xFFE3B55B)

    // Defined once as a lambda so that both layouts below can place the same list.
    val resultsList: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(EB.surface)
                .border(1.dp, EB.hairline, RoundedCornerShape(24.dp)),
        ) {
            // The divider goes before every row except the first, so none is drawn at the top.
            ranking.forEachIndexed { i, e ->
                if (i > 0) IosDivider(inset = 16.dp)
                val mineRow = e.optString("userId") == store.myId
                // The name is looked up by userId first. Otherwise it takes the player at the
                // row's seat index, or the row's own position when there is no seat, and finally
                // an empty string.
                val name = players.firstOrNull { it.optString("userId") == e.optString("userId") }?.optString("name")
                    ?: players.getOrNull(e.optInt("seat", i))?.optString("name").orEmpty()
                Row(
                    Modifier.fillMaxWidth().height(64.dp)
                        .background(if (mineRow) EB.games.copy(alpha = 0.10f) else Color.Transparent)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The position is the row index plus one; only first place is gold.
                    Text("${i + 1}", Modifier.width(28.dp), style = displayStyle(16).copy(fontWeight = FontWeight.Bold),
                        color = if (i == 0) gold else EB.secondary)
                    Avatar(name, 42.dp)
                    Text(if (mineRow) "Toi" else name, Modifier.weight(1f), maxLines = 1,
                        style = bodyStyle(17, if (mineRow) FontWeight.Bold else FontWeight.SemiBold))
                    Text("${e.optInt("score")}", style = displayStyle(17).copy(fontWeight = FontWeight.ExtraBold),
                        color = if (mineRow) EB.games else Color.White)
                    Text("pts", style = bodyStyle(12), color = EB.tertiary)
                }
            }
        }
    }

    // The crown and a win title go to rank 1; any other rank gets the score icon and a title from
    // the `when` above.
    val summary: @Composable () -> Unit = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(if (rank == 1) IosSymbols.crown else Icons.Filled.SportsScore,
                contentDescription = null, modifier = Modifier.size(36.dp),
                tint = if (rank == 1) gold else EB.games)
            Text(title, style = displayStyle(34), modifier = Modifier.padding(top = 10.dp))
            if (state.gameId == "quizbet") {
                mine?.let {
                    val correct = it.optInt("correct")
                    // The settings rounds come first here, while QuizMatch reads the question
                    // total first.
                    val total = state.match?.optJSONObject("settings")?.optInt("rounds") ?: state.question?.optInt("total") ?: 8
                    Text("$correct / $total bonnes réponses", style = bodyStyle(15),
                        color = EB.secondary, modifier = Modifier.padding(top = 6.dp))
                }
            }
            // The XP chip is always shown, with "+0 XP" when no value is found.
            Text(
                "+$xp XP",
                Modifier.padding(top = 12.dp).height(32.dp)
                    .background(EB.games.copy(alpha = 0.14f), CircleShape).padding(horizontal = 14.dp)
                    .wrapContentHeight(),
                style = displayStyle(15).copy(fontWeight = FontWeight.Bold), color = EB.games,
            )
        }
    }

    // The buttons are stacked vertically in both layouts.
    val actions: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A rematch is offered only for quick-mode matches and needs both an idle store and a
            // live connection.
            if (state.match?.optString("mode") == "quick") {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 54.dp).background(EB.games, CircleShape)
                        .pressable(enabled = !state.busy && state.connected) { store.rematch() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    Icon(Icons.Filled.Refresh, contentDescription = null,
                        modifier = Modifier.size(17.dp), tint = EB.bg)
                    Text("Revanche", style = bodyStyle(16, FontWeight.Bold), color = EB.bg)
                }
            }
            // Leaving requires only that the store is not busy, so it still works while
            // disconnected.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 54.dp).glass(CircleShape)
                    .pressable(enabled = !state.busy) { store.leave() },
                contentAlignment = Alignment.Center,
            ) {
                // The label names where leaving goes: back to the room when one exists, otherwise
                // to Games.
                Text(
                    if (state.room != null) "Retour au salon" else "Retour à Games",
                    color = Color.White,
                    style = bodyStyle(16, FontWeight.SemiBold),
                )
            }
        }
    }

    // Unobet's results are laid out for landscape: the summary and actions sit on the left half
    // and the scrollable ranking on the right.
    if (state.gameId == "unobet") {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 34.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(34.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                summary()
                actions()
            }
            // The ranking scrolls on its own so the left column stays fixed.
            Box(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
            ) { resultsList() }
        }
    } else {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
        ) {
            // The weighted, scrolling upper part leaves the actions pinned below it at the bottom
            // of the screen.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                summary()
                Spacer(Modifier.height(28.dp))
                resultsList()
            }
            Box(Modifier.padding(top = 12.dp, bottom = 20.dp)) { actions() }
        }
    }
}

// The MatchPreparation screen: a header, a glyph and countdown, and the list of
// players.
@Composable
private fun MatchPreparation(state: OnlineState, onQuit: () -> Unit) {
    // Titles are chosen by game id; any id other than the two listed shows "QUIZ".
    val title = when (state.gameId) {
        "unobet" -> "THE ONE"
        "intrubet" -> "IMPOSTOR"
        else -> "QUIZ"
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        MatchHeader(title, "Prépare-toi", onQuit)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            GameGlyph(state.gameId, 96.dp)
            // Example: 1.4 s after receipt, 1.6 rounds up to 2. After three seconds the value
            // would be 0, but it is held at 1 until the state moves on.
            val n = matchRemaining(3.0, state.receivedAt).coerceAtLeast(1)
            Text("$n", style = displayStyle(100), color = EB.games, modifier = Modifier.padding(24.dp))
            Text("La partie commence…", style = bodyStyle(16), color = EB.secondary)
            Row(Modifier.padding(20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Nothing is listed while the match object is missing.
                state.match?.rows("players")?.forEach { p ->
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Avatar(p.optString("name"), 40.dp); Text(p.optString("name"), style = bodyStyle(12))
                    }
                }
            }
        }
    }
}

// Countdown shown before a match starts: counts 3, 2, 1 with haptic taps, then calls onDone.
@Composable
private fun LaunchCountdown(
    state: OnlineState, myId: String, onDone: () -> Unit
) {
    // Runs once as an intro: it shows the game name and the counts 3, 2, 1, then hands control
    // back through onDone.
    val game = state.gameId
    val gName = when (game) {
        "intrubet" -> "IMPOSTOR"
        "unobet" -> "THE ONE"
        else -> "QUIZ"
    }
    val view = LocalView.current
    // Flipped to true on entry, which starts the globe's spring from 0.
    var shown by remember { mutableStateOf(false) }
    var count by remember { mutableIntStateOf(3) }
    // The effect below is keyed on Unit and never restarts, so this keeps it calling the latest
    // onDone lambda rather than the one captured on the first composition.
    val doneNow by rememberUpdatedState(onDone)

    // Timeline: 700 ms, then 3, 2 and 1 for 850 ms each with a soft tick, then 0 with a medium
    // haptic for 700 ms, for 3950 ms in all. Leaving composition earlier cancels the effect, so
    // onDone is not called.
    LaunchedEffect(Unit) {
        shown = true
        delay(700)
        for (n in listOf(3, 2, 1)) {
            count = n
            Haptics.soft(view)
            delay(850)
        }
        // The AnimatedContent below shows this as a literal "0" before onDone fires.
        count = 0
        Haptics.medium(view)
        delay(700)
        doneNow()
    }

    // The damping ratio is below 1, so the spring can overshoot past 1; the alpha and blur below
    // are clamped for that reason.
    val globeScale by animateFloatAsState(
        if (shown) 1f else 0f,
        spring(dampingRatio = 0.72f, stiffness = 120f),
        label = "globe"
    )
    // A single transition drives all three rings.
    val pulse = rememberInfiniteTransition(label = "launch rings")

    // The radial glow is drawn behind the content, centred on the box, and fades out to
    // transparent.
    Box(
        Modifier
            .fillMaxSize()
            .background(EB.bg)
            .drawBehind {
                drawRect(
                    Brush.radialGradient(
                        listOf(EB.games.copy(alpha = 0.34f), Color.Transparent),
                        center,
                        radius = 380.dp.toPx()
                    )
                )
            }
    ) {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.weight(1f))
            // Globe + rings de lancement
            Box(
                Modifier
                    .height(280.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // 3 ripples staggered
                repeat(3) { i ->
                    val t by pulse.animateFloat(
                        0f, 1f,
                        infiniteRepeatable(
                            tween(2200, easing = LinearOutSlowInEasing),
                            initialStartOffset = StartOffset(i * 700)
                        ),
                        label = "ring"
                    )
                    // Each ring grows from 0.8 to 2.6 times its size while its alpha falls from
                    // 0.6 to 0. The 0, 700 and 1400 ms start offsets inside the 2200 ms cycle
                    // space the rings apart.
                    Box(
                        Modifier
                            .size(140.dp)
                            .graphicsLayer {
                                val s = 0.8f + 1.8f * t
                                scaleX = s; scaleY = s; alpha = (1f - t) * 0.6f
                            }
                            .border(1.5.dp, EB.games.copy(alpha = 0.5f), CircleShape)
                    )
                }
                // The globe grows from 0.6 to full size as globeScale rises, and its blur shrinks
                // from 14 dp to 0 at the same time.
                Image(
                    painter = painterResource(R.drawable.globe_coral),
                    contentDescription = null,
                    modifier = Modifier
                        .size(132.dp)
                        .graphicsLayer {
                            val s = 0.6f + 0.4f * globeScale
                            scaleX = s; scaleY = s; alpha = globeScale.coerceIn(0f, 1f)
                        }
                        .blur(((1f - globeScale) * 14f).coerceAtLeast(0f).dp)
                )
            }

            // The game name uses the same id mapping as MatchPreparation's title.
            Text(gName, style = displayStyle(32))
            Text(
                "La partie commence",
                color = EB.secondary,
                style = bodyStyle(15),
                modifier = Modifier.padding(top = 6.dp)
            )
            // The hint appears during the countdown because the landscape switch happens only
            // after onDone sets `launched`.
            if (game == "unobet") {
                Row(
                    Modifier
                        .padding(top = 10.dp)
                        .height(34.dp)
                        .background(EB.games.copy(alpha = 0.12f), CircleShape)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        Icons.Default.ScreenRotation, null,
                        Modifier.size(15.dp), tint = EB.games
                    )
                    Text(
                        "Tourne ton téléphone", color = EB.games,
                        style = bodyStyle(14, FontWeight.SemiBold)
                    )
                }
            }
            // Each change of count fades and scales the new number in while the old one fades out.
            AnimatedContent(
                targetState = count,
                transitionSpec = {
                    fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.7f) togetherWith
                        fadeOut(targetAlpha = 0f)
                },
                label = "count"
            ) {
                Text("$it", color = EB.games, style = displayStyle(96))
            }
            // The two weighted spacers split the free height, which keeps the globe block
            // vertically centred.
            Spacer(Modifier.weight(1f))
            // Roster en bas
            val players = state.match?.let { rows(it, "players") } ?: emptyList()
            // The roster row sits 48 dp above the bottom edge.
            Row(
                Modifier.padding(bottom = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // At most five players are shown; further players are left out of the row.
                players.take(5).forEach { p ->
                    Column(
                        Modifier.width(58.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Avatar(p.optString("name"), 50.dp)
                        Text(
                            if (p.optString("userId") == myId) "Toi" else p.optString("name"),
                            color = EB.secondary,
                            style = bodyStyle(12),
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
