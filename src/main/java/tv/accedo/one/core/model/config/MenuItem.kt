/*
 * Defines the serializable model of one menu entry: an id, how it is drawn, an optional action and
 * an optional visibility condition, plus one preset entry.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.basic.ButtonComponent

@Serializable
data class MenuItem(val id: String, val display: Display = Display(), val action: OneAction? = null, val visibility: Condition? = null) {
    @Serializable
    data class Display(
        val type: DisplayType = DisplayType.TEXT,
        val title: String = "",
        val icon: String = "",
        val buttonVariant: ButtonComponent.Design = ButtonComponent.Design.PRIMARY,
    ) {
        enum class DisplayType {
            TEXT,
            ICON,
            ICON_TEXT,
            BUTTON,
        }
    }

    companion object {
        /**
         * Preset icon-only entry whose icon is a template string; its condition shows it only when
         * user.isLoggedIn equals true.
         */
        val TVE_LOGO =
            MenuItem(
                id = "mvpdLogo",
                display =
                    Display(
                        type = Display.DisplayType.ICON,
                        icon = "{{tve.mvpd.logoUrl}}",
                    ),
                visibility =
                    Condition(
                        subject = "user.isLoggedIn",
                        operator = Condition.Operator.EQ,
                        value = true,
                    ),
            )
    }
}
