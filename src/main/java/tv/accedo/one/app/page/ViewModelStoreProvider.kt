/*
 * Returns the ViewModelStore of the lazily produced owner, initializing that owner on first use if
 * needed.
 */
package tv.accedo.one.app.page

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

class ViewModelStoreProvider(private val ownerProducer: Lazy<ViewModelStoreOwner>) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return ownerProducer.value.viewModelStore
    }
}
