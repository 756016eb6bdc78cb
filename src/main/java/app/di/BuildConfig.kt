package app.di

/**
 * Build settings. LOGS_ENFORCED adds the extra log trees; it is set by the system property
 * "app.logs.enforced".
 */
object BuildConfig {
    val LOGS_ENFORCED: Boolean = java.lang.Boolean.getBoolean("app.logs.enforced")
}
