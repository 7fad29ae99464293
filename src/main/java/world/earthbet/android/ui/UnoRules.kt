/*
 * Holds the rule catalogue and reads or edits rule lists made of strings, where an entry is either
 * a bare id or `id#n` with a numeric limit. `isOn`, `limit` and `setLimit` return new values and
 * leave the given list unchanged. For example, `setLimit(3, "heist", listOf("heist#2", "bluff"))`
 * drops `heist#2` and returns `[bluff, heist#3]`, and `limit` then reads 3 for that list. A bare
 * `heist` entry with no `#n` still counts as on, but `limit` then falls back to its default.
 */
package world.earthbet.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TheaterComedy

/** Catalogue des règles. */
object UnoRules {
  /**
   * `named` searches only these three entries, so `stack` can only be read through its own
   * property.
   */
  val all: List<UnoRule> = listOf(
    UnoRule(
      id = "bluff",
      title = "Le Bluff",
      tagline = "Piocher, c'est dire « je n'ai rien à jouer ».",
      detail = "Après une pioche, n'importe quel adversaire peut t'accuser pendant quelques secondes. " +
        "Menteur démasqué : +4 cartes. Accusation à tort : +4 pour l'accusateur.",
      icon = Icons.Default.TheaterComedy,
    ),
    UnoRule(
      id = "heist",
      title = "Le Braquage",
      tagline = "Une fois par partie, échange ta main.",
      detail = "À ton tour, choisis un adversaire. S'il accepte (5 s), vous échangez vos mains. " +
        "S'il refuse, vous piochez 2 cartes chacun. Ton tour est dépensé.",
      icon = Icons.Default.SwapHoriz,
    ),
    UnoRule(
      id = "breath",
      title = "Dernier souffle",
      tagline = "Défie un joueur qui n'a plus qu'une carte.",
      detail = "À ton tour, lance un duel avec une de tes cartes chiffrées : le plus fort gagne. " +
        "Si sa dernière carte l'emporte, il gagne la manche. Sinon, il pioche 3 cartes et ta carte est défaussée.",
      icon = Icons.Default.Bolt,
    ),
  )

  /** Règle du cumul, tenue hors de `all`. */
  val stack = UnoRule(
    id = "stack",
    title = "Cumul +2 / +4",
    tagline = "Réponds à un +2 ou un +4 par un autre.",
    detail = "Quand on te joue un +2 ou un +4, tu peux en jouer un à ton tour : la pioche s'additionne " +
      "et passe au suivant. Sans carte à cumuler, tu pioches le tout.",
    icon = Icons.Default.Layers,
  )

  /**
   * Returns the first entry with that id, or null for an unknown id and for `stack`.
   */
  fun named(id: String): UnoRule? = all.find { it.id == id }

  /** Active si l'identifiant figure seul ou sous la forme `identifiant#n`. */
  fun isOn(rules: List<String>, id: String): Boolean =
    rules.any { it == id || it.startsWith("$id#") }

  /**
   * True only for `heist` and `breath`; any other id, including `bluff` and `stack`, gives false.
   */
  fun hasLimit(id: String): Boolean = id == "heist" || id == "breath"

  /** Seuil lu dans `identifiant#n` ; à défaut 1 pour le braquage, 0 sinon. */
  fun limit(id: String, rules: List<String>): Int =
    rules.find { it.startsWith("$id#") }?.substringAfter('#')?.toIntOrNull()
      ?: if (id == "heist") 1 else 0

  /** Remplace le seuil de la règle par `identifiant#n`. */
  fun setLimit(n: Int, id: String, rules: List<String>): List<String> =
    rules.filterNot { it.startsWith("$id#") } + "$id#$n"

  /**
   * Turns a limit into display text: 0, the default that `limit` gives every rule except `heist`,
   * reads as unlimited, and 3 becomes "3 fois".
   */
  fun limitLabel(n: Int): String = when (n) {
    0 -> "Illimité"
    1 -> "1 fois"
    else -> "$n fois"
  }
}
