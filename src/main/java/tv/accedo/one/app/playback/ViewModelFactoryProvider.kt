/*
 * Selects the ViewModel factory: the default factory of the lazily resolved owner when it offers
 * one, otherwise the host fragment's default factory.
 */
package tv.accedo.one.app.playback

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelFactoryProvider(private val fragment: Fragment, private val lazyOwner: Lazy<ViewModelStoreOwner>) : () -> ViewModelProvider.Factory {
    public override fun `invoke`(): ViewModelProvider.Factory {
        // This is null when the owner does not implement HasDefaultViewModelProviderFactory, which
        // sends the lookup to the fragment's factory instead.
        val localHasDefaultViewModelProviderFactory: HasDefaultViewModelProviderFactory? =
            this.lazyOwner.value as? HasDefaultViewModelProviderFactory
        val factory: ViewModelProvider.Factory? =
            localHasDefaultViewModelProviderFactory?.defaultViewModelProviderFactory
        val ownerFactory: ViewModelProvider.Factory? = factory
        val result = ownerFactory ?: this.fragment.defaultViewModelProviderFactory
        return result
    }
}
