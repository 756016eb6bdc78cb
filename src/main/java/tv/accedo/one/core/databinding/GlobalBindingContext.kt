package tv.accedo.one.core.databinding

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.binding.RootDictionary
import app.util.mergeElement
import app.util.user

/**
 * Holds the one app-wide [BindingContext] (app, platform, config, theme, translations, user).
 * [current] is a single instance changed in place, so references to it stay up to date; every
 * change is published on [uiContext].
 */
object GlobalBindingContext {
    val current = BindingContext()

    private val liveData = MutableLiveData<BindingContext>()

    /** Emits [current] after every change, for observers that re-bind their views. */
    val uiContext: LiveData<BindingContext> = liveData

    /** Replaces the variables of [current] with those of [bindingContext]. */
    fun setCurrent(bindingContext: BindingContext) {
        synchronized(this) {
            current.variables.putAll(bindingContext.variables)
            current.variables.keys.retainAll(bindingContext.variables.keys)
        }
        liveData.postValue(current)
    }

    /** Merges [element] into [current] (maps under the same root key are deep-merged). */
    fun update(element: RootDictionary) {
        synchronized(this) { current.mergeElement(element) }
        liveData.postValue(current)
    }

    /** Publishes [current] again, so bindings are re-evaluated. */
    fun refresh() = liveData.postValue(current)

    val user: Map<*, *> get() = current.user

    fun translate(key: String, default: String = key) = current.tr(key, default)

    fun tr(key: String, default: String = key, count: Int = 1) = current.tr(key, default, count)

    fun evaluate(expression: String, defaultValue: String = "") = current.evaluate(expression, defaultValue)

    fun withElement(element: RootDictionary?) = current.withElement(element)

    fun withContext(bindingContext: BindingContext?) = current.withContext(bindingContext)
}
