/*
 * Snapshot of sign-in state: account, restore and busy flags, error and avatar revision.
 */
package world.earthbet.android.data

data class AuthState(
    val account: Account? = null,
    val restoring: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
    val avatarRevision: Int = 0
)
