/*
 * Whether a user session is present: logged in or logged out.
 */
package tv.accedo.one.core.datastore

enum class AuthState {
    LOGGED_IN,
    LOGGED_OUT,
}
