/*
 * Declares a single shared BindingElement instance with no members of its own.
 */
package tv.accedo.one.core.databinding

object BindingElementA: BindingElement()
