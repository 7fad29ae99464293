/*
 * Draws the overlay layer of a card-game match screen inside a BoxWithConstraints: flying and
 * thrown cards, pile landing pulses, seat reactions, last-card flashes, bursts, penalties, and the
 * pickers and panels for colour, heist answers, duels, verdicts and specials. The class takes a
 * match snapshot plus Compose state holders that it shares with its creator. invoke reads those
 * holders during composition, so writes from its callbacks cause recomposition; these include
 * removing flights, bumping fxId, clearing pickerSeat and setting throwLanded. Player actions
 * leave through store.send with an action name and an optional JSON payload. Children are emitted
 * in source order, so later overlays such as the specials panel draw above earlier ones.
 */
package world.earthbet.android.ui

import android.os.SystemClock
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState
import java.util.Locale

/**
 * Every input arrives as a constructor property so the composable body can run as an operator call
 * with the parent's scope; the mutable holders are read and written in place, not copied.
 */
internal class UnoMatchBoxContent internal constructor(
  private val players: List<JSONObject>,
  private val canAccuse: Boolean,
  private val bluffWindow: JSONObject?,
  private val bluffFraction: Float,
  private val store: OnlineGames,
  private val flights: SnapshotStateList<UnoFlight>,
  private val liveReactions: SnapshotStateList<UnoSeatReaction>,
  private val mine: Int,
  private val density: Float,
  private val turn: Boolean,
  private val phase: String,
  private val table: JSONObject,
  private val state: OnlineState,
  private val seats: List<JSONObject>,
  private val rules: List<String>,
  private val hand: List<JSONObject>,
  private val canHeist: Boolean,
  private val canBreath: Boolean,
  private val breathTargets: List<Int>,
  private val duelCards: List<JSONObject>,
  private val landing: MutableState<Pair<Int, Color>?>,
  private val fxId: MutableIntState,
  private val throwing: MutableState<UnoThrow?>,
  private val tableSize: MutableState<Size>,
  private val throwLanded: MutableState<Boolean>,
  private val seatPos: SnapshotStateMap<Int, Offset>,
  private val pickerSeat: MutableState<Int?>,
  private val view: View,
  private val reactionReadyAt: MutableLongState,
  private val oneFx: MutableState<Pair<Int, Int>?>,
  private val burst: MutableState<UnoBurst?>,
  private val penalty: MutableState<UnoPenalty?>,
  private val now: MutableLongState,
  private val duel: MutableState<UnoDuel?>,
  private val verdict: MutableState<UnoVerdict?>,
  private val showIntro: MutableState<Boolean>,
  private val showSpecials: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
    with(scope) {
      val layW = maxWidth
      val layH = maxHeight
      // The vertical anchor sits at 52% of the height; on an 800dp box it is 416dp, and the pulse,
      // last-card flash and burst are placed relative to it.
      val center = layH * 0.52f
      // The lambda is kept per players list, so overlays get the same function instance until the
      // list changes.
      val namesFn: (Int) -> String = remember(players) { { seat -> nameOf(players, seat) } }
      if (canAccuse) {
        // A missing bluff window or seat gives -1 to nameOf. The bottom padding is the capped card
        // height × 1.5 + 36dp; for a 400dp box, 19% is 76dp, capped to 74dp, giving 111 + 36 =
        // 147dp.
        UnoAccuseChip(
          nameOf(players, bluffWindow?.optInt("seat", -1) ?: -1),
          bluffFraction,
          Modifier.align(Alignment.BottomEnd)
            .padding(
              end = 6.dp,
              bottom = minOf(74.dp, layH * 0.19f) * 1.5f + 36.dp,
            )
            .width(132.dp),
          remember(store) { { store.send("uno_accuse") } },
        )
      }
      // Pile card width is the same capped height × 1.06, so 74dp gives about 78.4dp; the pulse
      // and the end width of a thrown card use it.
      val pile = minOf(74.dp, layH * 0.19f) * 1.06f
      val landingPulse = landing.value
      if (landingPulse != null) {
        val (i, color) = landingPulse
        // Keying on the counter restarts the pulse for every landing, even when two landings share
        // a colour.
        key(i) {
          Box(Modifier.offset(layW / 2 - pile * 0.55f, center - pile * 0.8f)) {
            UnoLandingPulse(color, pile)
          }
        }
      }
      // Loops over a copy, so removals from flights made by onDone don't change the list being
      // iterated.
      for (flight in flights.toList()) {
        key(flight.id) {
          UnoFlyingCard(
            flight.from,
            flight.to,
            flight.fromAngle,
            flight.toAngle,
            flight.fromWidth,
            flight.toWidth,
            flight.card,
            flight.secret,
            flight.delay,
            if (flight.secret) 380 else 460,
            remember(flight) {
              {
                flights.remove(flight)
                // A landed card with a pulse colour triggers a new landing pulse on the pile
                if (flight.pulse != null) {
                  // The counter goes up before it is paired with the colour, so each landing gets
                  // a key not used before.
                  fxId.intValue = fxId.intValue + 1
                  landing.value = fxId.intValue to flight.pulse
                }
              }
            },
          )
        }
      }
      val thrown = throwing.value
      if (thrown != null) {
        key(thrown.id) {
          val to = discardCenter(tableSize)
          // The throw's width is stored in pixels and converted with the current density; the card
          // ends at angle 0 and pile width.
          val fromWidth = with(LocalDensity.current) { thrown.width.toDp() }
          // The target is the discard centre as measured when this throw composes. onDone needs no
          // key of its own because key(thrown.id) gives each throw a fresh composition.
          UnoFlyingCard(
            thrown.from,
            to,
            thrown.angle,
            0f,
            fromWidth,
            pile,
            thrown.card,
            false,
            onDone = remember { { throwLanded.value = true } },
          )
        }
      }
      // Where reactions aimed at a seat are drawn; the own seat sits at the bottom left of the table
      val seatOffsetA: (Int) -> Offset =
        remember(mine, density) {
          { seat ->
            if (seat == mine) {
              // The own seat uses a fixed point 54dp from the left and 90dp above the table's
              // bottom, in pixels; at density 2 that is (108, height − 180).
              Offset(54.0f * density, tableSize.value.height - 90.0f * density)
            } else {
              (seatPos[seat] ?: Offset.Zero) - Offset(0.0f, 34.0f * density)
            }
          }
        }
      // Matches seatOffsetA except that other seats are not lifted by 34dp. Both lambdas read
      // tableSize and seatPos when they are called, so they see current values. A seat with no
      // recorded position falls back to Offset.Zero.
      val seatOffsetB: (Int) -> Offset =
        remember(mine, density) {
          { seat ->
            if (seat == mine) {
              Offset(54.0f * density, tableSize.value.height - 90.0f * density)
            } else {
              seatPos[seat] ?: Offset.Zero
            }
          }
        }
      UnoReactionLayer(liveReactions, seatOffsetA, seatOffsetB)
      val pickedSeat = pickerSeat.value
      if (pickedSeat != null) {
        UnoReactionPicker(
          nameOf(players, pickedSeat),
          remember(view, store, pickedSeat) {
            { id: String ->
              val nowMs = SystemClock.elapsedRealtime()
              // Reactions are throttled to one every 1300 ms
              if (nowMs >= reactionReadyAt.longValue) {
                // The next allowed time is set before sending; a tap at 10000 ms blocks further
                // reactions until 11300 ms.
                reactionReadyAt.longValue = 1300 + nowMs
                // A slap gives a medium haptic and every other reaction a soft one.
                if (id == "slap") {
                  Haptics.medium(view)
                } else {
                  Haptics.soft(view)
                }
                store.send("uno_react", JSONObject().put("reaction", id).put("to", pickedSeat))
              }
              // The picker closes whether or not the reaction was sent, so a throttled tap is
              // dropped without feedback.
              pickerSeat.value = null
            }
          },
          remember { { pickerSeat.value = null } },
        )
      }
      val ef = oneFx.value
      if (ef != null) {
        val (fxKey, seat) = ef
        val txt =
          if (seat == mine) {
            "DERNI\u00c8RE CARTE"
          } else {
            // Locale.ROOT keeps the uppercasing the same on every device locale.
            nameOf(players, seat).uppercase(Locale.ROOT) + " \u00b7 DERNI\u00c8RE CARTE"
          }
        UnoOneFlash(
          fxKey,
          txt,
          Modifier.align(Alignment.TopCenter).offset(y = center - 170.dp),
        )
      }
      val activeBurst = burst.value
      if (activeBurst != null) {
        Box(Modifier.align(Alignment.TopCenter).offset(y = center - 40.dp)) {
          UnoBurstView(activeBurst)
        }
      }
      val activePenalty = penalty.value
      // Penalties on other seats are ignored here; only the local player sees the vignette and
      // badge.
      val localPenalty = if (activePenalty != null && activePenalty.seat == mine) activePenalty else null
      if (localPenalty != null) {
        UnoPenaltyVignette(localPenalty.id)
        UnoPenaltyBadge(
          localPenalty,
          Modifier.align(Alignment.BottomCenter)
            .padding(bottom = 150.dp)
            .scale(1.5f),
        )
      }
      // The colour picker appears only while it is this player's turn and the phase is
      // choosingColor.
      if (turn && phase == "choosingColor") {
        UnoColorPicker(
          remember(store) {
            { color: Int -> store.send("uno_color", JSONObject().put("color", color)) }
          },
        )
      }
      val offer = table.optJSONObject("heist")
      if (phase == "heist" && offer != null) {
        val from = offer.optInt("from")
        val to = offer.optInt("to")
        // Remaining share of the 5 s answer window
        val frac = (offer.optDouble("left") - (now.longValue - state.receivedAt) / 1000.0) / 5.0
        UnoHeistOverlay(
          from,
          to,
          frac.toFloat(),
          remember(seats) { { seat: Int -> seats.getOrNull(seat)?.optInt("count") ?: 0 } },
          namesFn,
          mine,
          remember(store) {
            { accept: Boolean -> store.send("uno_heist_answer", JSONObject().put("accept", accept)) }
          },
        )
      }
      val activeDuel = duel.value
      if (activeDuel != null) {
        UnoDuelOverlay(activeDuel, namesFn, mine)
      }
      val activeVerdict = verdict.value
      if (activeVerdict != null) {
        UnoVerdictOverlay(activeVerdict, namesFn, mine)
      }
      // The intro stays hidden while the specials panel is open and returns when it closes, unless
      // it was dismissed, which sets showIntro to false.
      if (showIntro.value && !showSpecials.value) {
        Box(Modifier.align(Alignment.TopEnd).padding(top = 56.dp, end = 70.dp)) {
          UnoOriginalsIntro(rules, remember { { showIntro.value = false } })
        }
      }
      if (showSpecials.value) {
        // Heist and breath requests go out as uno_heist with a target and uno_breath with a target
        // and card id; closing the panel only clears showSpecials.
        UnoSpecialsPanel(
          rules,
          seats,
          hand,
          mine,
          turn,
          canHeist,
          canBreath,
          breathTargets,
          duelCards,
          namesFn,
          remember(store) {
            { target: Int -> store.send("uno_heist", JSONObject().put("target", target)) }
          },
          remember(store) {
            { target: Int, cardId: String ->
              store.send("uno_breath", JSONObject().put("target", target).put("cardId", cardId))
            }
          },
          remember { { showSpecials.value = false } },
        )
      }
    }
  }
}
