package app.consent.model

/**
 * The user's GDPR consent per vendor, as stored under user.consent.gdpr.
 */
data class ConsentData(
    val vendors: List<Vendor> = emptyList(),
) {
    /**
     * gdprConsents maps IAB TCF purpose ids to whether the user consented; null when the vendor
     * has no GDPR consents. customId is the vendor's own id where it has one.
     */
    data class Vendor(
        val vendorId: String,
        val customId: String? = null,
        val gdprConsents: Map<Int, Boolean>? = null,
        /** Whether the vendor itself has the user's consent. */
        val allowed: Boolean = true,
    ) {
        fun hasGdprConsents(): Boolean = gdprConsents != null

        fun hasConsent(): Boolean = allowed

        fun purposeConsents(): Map<Int, Boolean> = getPurposeConsents()

        val purposes: Map<Int, Boolean>
            get() = gdprConsents.orEmpty()

        fun getPurposeConsents(): Map<Int, Boolean> = gdprConsents.orEmpty()
    }

    companion object {
        /** The purposes required of a vendor without its own entry: the ten TCF v2 purposes. */
        fun defaultPurposes(): List<Int> = (1..10).toList()

        /** The IAB TCF v2 purposes by id. */
        val PurposeIds: Map<Int, String> = mapOf(
            1 to "storeAndAccessInformation",
            2 to "basicAds",
            3 to "personalisedAdsProfile",
            4 to "personalisedAds",
            5 to "personalisedContentProfile",
            6 to "personalisedContent",
            7 to "measureAdPerformance",
            8 to "measureContentPerformance",
            9 to "marketResearch",
            10 to "improveProducts",
            11 to "limitedDataContent",
        )
    }
}
