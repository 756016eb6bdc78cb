package testhost

import androidx.lifecycle.LiveData
import tv.accedo.one.core.databinding.GlobalBindingContext

/**
 * Robolectric empties the main looper's queue between tests. When a test ends before a value posted
 * to the app-wide binding context (GlobalBindingContext.uiContext) is delivered, that LiveData keeps
 * the post pending and never posts again in the JVM, so later screens observing it stay empty (the
 * More list after other screen tests). Called before a launcher test, this drops the stale post.
 */
fun clearStaleUiContextPost() {
    val liveData = GlobalBindingContext.uiContext
    fun field(name: String) = LiveData::class.java.getDeclaredField(name).apply { isAccessible = true }
    synchronized(field("mDataLock").get(liveData)) { field("mPendingData").set(liveData, field("NOT_SET").get(null)) }
    GlobalBindingContext.refresh()
}
