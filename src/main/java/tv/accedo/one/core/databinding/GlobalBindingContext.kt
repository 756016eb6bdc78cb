package tv.accedo.one.core.databinding

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.binding.RootDictionary

/**
 * Holds the one app-wide [BindingContext] (app, platform, config, theme, translations, user).
 * Every change replaces [current] with a new context and publishes it on [uiContext].
 */
object GlobalBindingContext {
    @Volatile
    private var context = BindingContext()
    private val liveData = MutableLiveData<BindingContext>()

    val current: BindingContext
        get() = context

    /** Emits the context after every change, for observers that re-bind their views. */
    val uiContext: LiveData<BindingContext> = liveData

    fun setCurrent(bindingContext: BindingContext) {
        context = bindingContext
        liveData.postValue(bindingContext)
    }

    /** Merges [element] into the global context (deep merge of maps under the same root key). */
    @Synchronized
    fun update(element: RootDictionary) = setCurrent(context.withElement(element))

    /** Publishes the unchanged context again, so bindings are re-evaluated. */
    fun refresh() = liveData.postValue(context)

    fun translate(key: String, default: String = key) = context.tr(key, default)

    fun tr(key: String, default: String = key, count: Int = 1) = context.tr(key, default, count)

    fun evaluate(expression: String, defaultValue: String = "") = context.evaluate(expression, defaultValue)

    fun withElement(element: RootDictionary?) = context.withElement(element)

    fun withContext(bindingContext: BindingContext?) = context.withContext(bindingContext)
}
