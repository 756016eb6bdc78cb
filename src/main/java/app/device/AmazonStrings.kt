package app.device

import tv.accedo.one.app.R

/**
 * String resources for the Amazon launcher capabilities.
 */
object AmazonStrings {
    val amazonPartnerId: Int = R.string.amazon_partner_id
    val amazonDisplayName: Int = R.string.amazon_display_name
}
