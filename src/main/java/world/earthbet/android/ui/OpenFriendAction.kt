package world.earthbet.android.ui

/** Opens one friend by id. */
internal class OpenFriendAction(
    private val onOpen: (String) -> Unit,
    private val id: String?,
) : () -> Unit {
    /**
     * Throws NullPointerException on invoke, not construction, when id is null.
     */
    override fun invoke() = onOpen(id!!)
}
