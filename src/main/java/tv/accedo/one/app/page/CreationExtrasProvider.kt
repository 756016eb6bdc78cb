/*
 * Supplies CreationExtras for view model creation, preferring the given producer over the owner's
 * defaults.
 */
package tv.accedo.one.app.page

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

class CreationExtrasProvider(private val extrasProducer: Function0<CreationExtras?>?, private val ownerProducer: Lazy<ViewModelStoreOwner>) : Lambda<CreationExtras>(0), Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // A null producer or a null result falls back to the owner, and owners without defaults
        // give CreationExtras.Empty.
        return extrasProducer?.invoke() ?: run {
            val owner = ownerProducer.value
            if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
        }
    }
}
