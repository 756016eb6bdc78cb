package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.components.CornerRadius

/**
 * Every property has a default, so a config missing any key still decodes and falls back to these
 * values.
 */
@Serializable
data class Theme(
    /**
     * Button related configurations.
     */
    val button: Buttons = Buttons(),


    /**
     * Color assignments.
     */
    val color: Map<String, String> = emptyMap(),

    /**
     * Global corner radius.
     */
    val cornerRadius: CornerRadius = CornerRadius.NONE,

    /**
     * Define style of icons (like parental guidance symbols and navigation icons).
     */
    val icon: Icon = Icon(),

    val logo: Logo = Logo()
) {
    /**
     * Decoded by constant name, so renaming a constant breaks configs that use it.
     */
    enum class IconType {
        FILL, OUTLINE, MODERN,
    }

    @Serializable
    data class IconStyle(
        val style: IconType = IconType.FILL,
    )

    @Serializable
    data class Icon(
        val parentalGuidance: IconStyle = IconStyle(),
        val navigation: IconStyle = IconStyle(),
    )
}
