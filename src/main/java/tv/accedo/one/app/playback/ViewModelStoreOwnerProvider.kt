/*
 * Invokes the producer anew on every call and casts the result to ViewModelStoreOwner, so each
 * call may yield a different owner.
 */
package tv.accedo.one.app.playback

import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreOwnerProvider(private val producer: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    public override fun `invoke`(): ViewModelStoreOwner {
        val result: Any? = this.producer.invoke()
        val viewmodelstoreowner: ViewModelStoreOwner = result as ViewModelStoreOwner
        return viewmodelstoreowner
    }
}
