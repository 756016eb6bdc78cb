/*
 * Calls the producer and casts its result to ViewModelStoreOwner, so a result of another type
 * throws ClassCastException.
 */
package tv.accedo.one.app.page

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

class ViewModelStoreOwnerProvider(private val producer: Function0<*>) : Lambda<ViewModelStoreOwner>(0), Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return producer() as ViewModelStoreOwner
    }
}
