package world.earthbet.android.ui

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

@Composable
fun MatchScreen(state: OnlineState, store: OnlineGames) {
    // Null outside an Activity context, which turns every window call into a no-op.
    val activity = LocalContext.current as? Activity
    // Orientation d'origine, mémorisée par partie (clé gameId) et rendue à la
    // sortie de l'écran.
    val lastOrientation = rememberSaveable(state.gameId) {
        // Read on the first composition, before the effect forces landscape. After a recreation
        // the saved value is restored rather than re-read, so the landscape setting is never
        // captured.
        activity?.requestedOrientation
            ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    // Keyed on matchId so each new match starts with its countdown. Being saveable, it stays true
    // if forcing landscape recreates the activity, so the countdown is not replayed.
    var launched by rememberSaveable(state.matchId) { mutableStateOf(false) }
    var confirmQuit by remember { mutableStateOf(false) }
    // Unobet se joue en paysage, barres système masquées, une fois le match
    // lancé.
    DisposableEffect(state.gameId, activity, launched) {
        val window = activity?.window
        val chrome = window?.let {
            WindowCompat.getInsetsController(it, it.decorView)
        }
        if (state.gameId == "unobet" && launched) {
            activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            chrome?.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            chrome?.hide(WindowInsetsCompat.Type.systemBars())
        }
        onDispose {
            // Rétablit l'orientation d'origine et les barres système.
            activity?.requestedOrientation = lastOrientation
            chrome?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Retour système : quitte directement un match terminé, sinon demande
    // confirmation.
    val finished = state.result != null ||
        state.table.optString("phase") == "matchOver"
    BackHandler {
        if (finished) {
            store.leave()
        } else {
            confirmQuit = true
        }
    }
    Column(Modifier.fillMaxSize()) {
        if (!state.connected) {
            Text("Reconnexion en cours…",
                Modifier.fillMaxWidth().background(EB.surfaceHigh).padding(12.dp),
                color = EB.games)
        }
        // Contenu du match sous le bandeau de reconnexion.
        Box(Modifier.weight(1f)) {
        when {
            // Compte à rebours avant le lancement du match.
            !launched && !finished -> LaunchCountdown(state, store.myId) { launched = true }
            finished -> MatchResults(state, store)
            // For unobet the table is still being prepared while there is no hand and every seat
            // has count 0. With no seats this also holds, since all is true on an empty list.
            state.question == null
                && (state.table.length() == 0 || state.table.optString("phase") == "waiting"
                    || (state.gameId == "unobet"
                        && rows(state.table, "hand").isEmpty()
                        && rows(state.table, "seats").all { it.optInt("count") == 0 })) ->
                MatchPreparation(state) { confirmQuit = true }
            state.gameId == "quizbet" ->
                QuizMatch(state, store) { confirmQuit = true }
            state.gameId == "unobet" ->
                UnoMatch(state, store) { confirmQuit = true }
            state.gameId == "intrubet" ->
                IntruMatch(state, store) { confirmQuit = true }
        }
        }
    }
    if (confirmQuit) {
        ActionSheet("Quitter la partie ?", "Ta progression dans cette partie sera perdue.",
            listOf(SheetAction("Quitter", destructive = true) { store.leave() }),
            onDismiss = { confirmQuit = false })
    }
}
