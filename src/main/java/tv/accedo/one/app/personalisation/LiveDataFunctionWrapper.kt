/*
 * Adapts a Kotlin function to a LiveData Observer that passes every value on to that function.
 */
package tv.accedo.one.app.personalisation

import androidx.lifecycle.Observer

internal class LiveDataFunctionWrapper(
	private val function: (Any?) -> Unit,
) : Observer<Any?>,
	kotlin.jvm.internal.FunctionAdapter {
	override fun onChanged(value: Any?) {
		function(value)
	}

	override fun getFunctionDelegate(): Function<*> = function

	/**
	 * Equal to any Observer function adapter that wraps an equal function, so wrappers created
	 * separately around the same function match, and hashCode agrees with this.
	 */
	override fun equals(other: Any?): Boolean =
		other is Observer<*> &&
			other is kotlin.jvm.internal.FunctionAdapter &&
			getFunctionDelegate() == other.getFunctionDelegate()

	override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
