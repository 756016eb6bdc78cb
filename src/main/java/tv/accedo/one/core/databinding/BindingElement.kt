package tv.accedo.one.core.databinding

/**
 * Base of the stateless BindingElementA/B singletons; the app-wide context itself is
 * [GlobalBindingContext].
 */
open class BindingElement
