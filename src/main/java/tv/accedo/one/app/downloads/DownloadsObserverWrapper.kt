/*
 * Adapts a plain function to a LiveData Observer and forwards each change to it. Equality and hash
 * code follow the wrapped function, so two wrappers around the same function compare equal.
 */
package tv.accedo.one.app.downloads

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

class DownloadsObserverWrapper<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    override fun onChanged(t: T) {
        function.invoke(t)
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(obj: Any?): Boolean {
        if (obj !is Observer<*>) return false
        if (obj is FunctionAdapter) {
            return functionDelegate == obj.functionDelegate
        }
        return false
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
