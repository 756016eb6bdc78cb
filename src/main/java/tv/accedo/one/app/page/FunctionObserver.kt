/*
 * Adapts a function into an Observer that passes each changed value to it.
 */
package tv.accedo.one.app.page

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(v: Any?) {
        function.invoke(v)
    }

    /**
     * Equality and hashCode follow the wrapped function, so wrapping the same function twice
     * yields equal observers.
     */
    override fun equals(other: Any?) : Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter) return false
        return getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
