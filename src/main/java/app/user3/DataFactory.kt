package app.user3

import javax.inject.Inject

/**
 * Injected into the purchase screen; it offers nothing yet.
 */
class DataFactory @Inject constructor()
