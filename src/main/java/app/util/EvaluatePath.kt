package app.util

import tv.accedo.one.core.databinding.BindingContext

/**
 * The value at the dotted path ("item.video.duration") of the context's variables, or null when the
 * path does not resolve or holds another type.
 */
inline fun <reified T> BindingContext.evaluatePath(path: String): T? = variables.resolveKeyPath(path.split(".")) as? T
