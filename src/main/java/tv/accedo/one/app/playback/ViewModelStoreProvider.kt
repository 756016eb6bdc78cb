/*
 * Gives the ViewModelStore of the lazily resolved owner, and the first call triggers resolution of
 * that owner.
 */
package tv.accedo.one.app.playback

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreProvider(private val lazyOwner: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    public override fun `invoke`(): ViewModelStore {
        val result: ViewModelStore = (this.lazyOwner.value as ViewModelStoreOwner).viewModelStore
        return result
    }
}
