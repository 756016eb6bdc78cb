package tv.accedo.one.app.user

/**
 * The user's asset lists that UserAssetsFragment shows.
 */
enum class UserAssetsType {
    FAVORITES,
    WATCH_HISTORY,
}
