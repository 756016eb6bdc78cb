/*
 * Checks two mapping rules under Robolectric: which subscription periods yield period and price
 * labels, and which IapException reasons share an error title and description.
 */
package tv.accedo.one.app.iap

import android.app.Application
import app.util.toPeriodLabel
import app.util.toPriceText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.accedo.one.core.plugins.interfaces.IapPlugin

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingRulesTest {
    /**
     * Every SKU built here differs only in its period string, so each assertion isolates the
     * period's effect on toPeriodLabel and toPriceText.
     */
    private fun sku(period: String) = IapPlugin.SkuDetails(
        "p", IapPlugin.OneSkuType.SUBSCRIPTION, "Monthly", "", "€4.99", "EUR", period, 4_990_000L,
    )

    @Test
    fun `a listed subscription period gets period and price labels, an unlisted one none`() {
        assertNotEquals("", sku("P1M").toPeriodLabel())
        assertNotEquals("", sku("P1Y").toPriceText())
        // An empty string from both functions is the expected result for P5D, an ISO 8601 period
        // of five days.
        assertEquals("", sku("P5D").toPeriodLabel())
        assertEquals("", sku("P5D").toPriceText())
    }

    @Test
    fun `both entitlement failures show the entitlement error, other failures the generic one`() {
        // Wraps a reason in an IapException with a null second argument. assertEquals then
        // compares what getErrorTitleDescription returns by equals, and the null call gives the
        // generic case.
        fun texts(reason: IapPlugin.IapException.Reason) = getErrorTitleDescription(IapPlugin.IapException(reason, null))
        assertEquals(
            texts(IapPlugin.IapException.Reason.PURCHASE_PROFILE_ENTITLEMENTS_UNAVAILABLE),
            texts(IapPlugin.IapException.Reason.OFFERS_LOADING_PROFILE_ENTITLEMENTS_UNAVAILABLE),
        )
        assertNotEquals(
            texts(IapPlugin.IapException.Reason.PURCHASE_PROFILE_ENTITLEMENTS_UNAVAILABLE),
            getErrorTitleDescription(null),
        )
    }
}
