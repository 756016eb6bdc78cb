package tv.accedo.one.core.databinding

import binding.BindingElement

/**
 * Stateless singleton; all its behaviour is inherited from BindingElement.
 */
object BindingElementB: BindingElement()
