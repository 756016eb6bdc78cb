package tv.accedo.one.core.model.components.data

import tv.accedo.one.core.model.components.Margins

/**
 * Class to define the pagination indicators.
 *
 * @property margin External margin of the indicator area to the parent, not each individual indicator
 * @property gravity the gravity of the indicator area
 * @property alignment the alignment of the indicator area to the parent
 * @property enabled whether the pagination indicators are enabled or not
 */
data class PaginationIndicator(
    val margin: Margins = Margins(),
    val gravity: Gravity = Gravity.CENTER,
    val alignment: Alignment = Alignment.END,
    val enabled: Boolean = false
)
