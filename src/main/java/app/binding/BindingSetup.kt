package app.binding

import android.app.Application
import tv.accedo.one.core.databinding.BindingContext

/**
 * Prepares data binding at app start: registers the app's Liquid filters.
 */
object BindingSetup {
    fun setup(application: Application) {
        BindingContext.registerFilters()
    }
}
