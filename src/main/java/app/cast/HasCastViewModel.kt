package app.cast

import tv.accedo.one.app.cast.CastViewModel

/**
 * Provides access to the [CastViewModel] used for casting operations.
 */
interface HasCastViewModel {
    /**
     * Implementers expose the shared CastViewModel so cast UI code can reach cast state.
     */
    val castViewModel: CastViewModel
}
