package world.earthbet.android.ui

/** Une réaction. La variante est unique : soit un emoji, soit une phrase. */
data class UnoReactionItem(val id: String, val emoji: String?, val phrase: String?)
