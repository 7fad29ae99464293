/*
 * A fixed catalogue of reactions: emoji items carry only `emoji`, phrase items carry only
 * `phrase`, and `item` finds either kind by id.
 */
package world.earthbet.android.ui

/** Le catalogue fermé des réactions, repérées par identifiant. */
object UnoReactions {
  val emojis: List<UnoReactionItem> = listOf(
    "laugh" to "😂",
    "angry" to "😡",
    "fire" to "🔥",
    "clap" to "👏",
    "shock" to "😱",
    "skull" to "💀",
    "clown" to "🤡",
    "salute" to "🫡",
    "cry" to "😭",
  ).map { UnoReactionItem(it.first, it.second, null) }

  val phrases: List<UnoReactionItem> = listOf(
    "gg" to "GG !",
    "nice" to "Joli coup",
    "hurry" to "Dépêche-toi !",
    "mercy" to "Pitié…",
  ).map { UnoReactionItem(it.first, null, it.second) }

  /**
   * Builds a new combined list on each call and searches the emojis first; an unknown id returns
   * null.
   */
  fun item(id: String): UnoReactionItem? =
    (emojis + phrases).firstOrNull { it.id == id }
}
