package tv.accedo.one.core.model.components.basic

import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.defaultValues

/**
 * A bar of the bound progress; value is a binding that resolves to the percentage.
 */
data class ProgressBarComponent(
    override val id: String,
    val value: String = defaultValues.emptyStringValue,
    val height: Size = Size.MEDIUM,
    val margins: Margins = defaultValues.margins,
    override val visibility: Condition? = null,
) : OneComponent {
    /**
     * Bar height in dp.
     */
    enum class Size(val value: Int) {
        SMALL(2),
        MEDIUM(4),
        LARGE(8),
    }
}
