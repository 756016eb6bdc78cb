/*
 * Picks CreationExtras by precedence: the non-null result of the optional producer first, then the
 * owner's default creation extras, and CreationExtras.Empty when neither exists.
 */
package tv.accedo.one.app.playback

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

internal class ViewModelCreationExtrasProvider(private val extrasProducer: Function0<CreationExtras>?, private val lazyOwner: Lazy<ViewModelStoreOwner>) : () -> CreationExtras {
    public override fun `invoke`(): CreationExtras {
        extrasProducer?.invoke()?.let { extras ->

            return extras;
        }

        // Accessing lazyOwner.value initialises the owner on first use, and owners lacking a
        // default factory contribute null.
        val ownerExtras = (this.lazyOwner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras;
        return ownerExtras ?: CreationExtras.Empty

    }
}
