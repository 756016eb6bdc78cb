/*
 * Groups three serializable Button settings; each falls back to Button() when missing from the
 * decoded data.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

@Serializable
data class Buttons(
  val primary: Button = Button(),
  val secondary: Button = Button(),
  val promo: Button = Button()
)
