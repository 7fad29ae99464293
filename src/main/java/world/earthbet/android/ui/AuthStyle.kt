/*
 * Three sign-in button styles, Apple, Google and Primary, as a closed enum.
 */
package world.earthbet.android.ui

internal enum class AuthStyle { Apple, Google, Primary }
