/*
 * Hosts the authentication navigation graph and picks its first screen at launch from the
 * requested start value and the remote config flags. Callers build the launch intent through the
 * companion object, which packs the start value, item id and entitlement tags into the activity's
 * navigation args. onCreate reads those args back, chooses a start destination and a matching
 * argument bundle, then inflates the graph with that start. Back and up presses go to the
 * NavController first and reach the activity's own handling only when the controller has nothing
 * to pop or navigate up to.
 */
package tv.accedo.one.app.authentication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navArgs
import app.navigation2.AuthenticationActivityArgs
import authflow.BaseAuthenticationActivity
import app.user3.ConfigRepository
import app.extensions.applyThemeBarColors
import app.extensions.lockOrientationForDevice
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.login.LoginFragmentArgs
import purchase.PurchaseFragmentArgs
import tv.accedo.one.app.R
import tv.accedo.one.core.analytics.OneAnalytics
import app.util.hasEnabledIap
import app.util.hasTveAccount
import app.util.isLargeScreen
import app.util.isRegistrationEnabled

@AndroidEntryPoint(BaseAuthenticationActivity::class)
class AuthenticationActivity : Hilt_AuthenticationActivity() {
    /**
     * Read lazily from the intent extras that createIntent writes, so an intent built without
     * those extras fails on first access.
     */
    val navArgs: AuthenticationActivityArgs by navArgs()

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var analytics: OneAnalytics

    /**
     * The fragment is found by tag, so the layout must contain a NavHostFragment tagged
     * "NavHostFragment". First access must come after setContentView, or the cast fails on a null
     * lookup.
     */
    private val navController: NavController by lazy {
        (supportFragmentManager.findFragmentByTag("NavHostFragment") as NavHostFragment).navController
    }

    override fun onBackPressed() {
        // popBackStack returns false when only the start destination is left; the default back
        // handling then runs instead.
        if (!navController.popBackStack()) {
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp() = navController.navigateUp() || super.onSupportNavigateUp()

    override fun onCreate(savedInstanceState: Bundle?) {
        lockOrientationForDevice()
        super.onCreate(savedInstanceState)

        window.applyThemeBarColors()

        setContentView(R.layout.activity_authentication)

        // get running config mode
        val isRegistrationEnabled = configRepository.getS3Config().isRegistrationEnabled()
        val isIapEnabled = configRepository.getS3Config().hasEnabledIap()

        // Each requested start is honoured only if its feature flag allows it. For example,
        // "PURCHASE" with IAP disabled falls through to the later checks. The default "LOGIN"
        // matches none of the first three branches, so it opens login when the config has no TVE
        // account and a provider selection screen otherwise, the grid version on large screens.
        val startDestination = when {
            navArgs.authNavStart == "WELCOME" && isRegistrationEnabled -> R.id.authWelcomeFragment
            navArgs.authNavStart == "REGISTER" && isRegistrationEnabled -> R.id.fragmentRegistration
            navArgs.authNavStart == "PURCHASE" && isIapEnabled -> R.id.fragmentPurchase
            configRepository.getS3Config().hasTveAccount().not() -> R.id.fragmentLogin
            isLargeScreen(this) -> R.id.authTvProviderSelectionGridFragment
            else -> R.id.authTvProviderSelectionFragment
        }

        // Only purchase, login and registration receive arguments. Registration reuses
        // LoginFragmentArgs, and the welcome and provider screens start with no arguments.
        val startArgs = when (startDestination) {
            R.id.fragmentPurchase -> PurchaseFragmentArgs(
                itemId = navArgs.itemId,
                entitlementTags = navArgs.entitlementTags,
            ).toBundle()

            R.id.fragmentLogin, R.id.fragmentRegistration -> LoginFragmentArgs(
                "",
                itemId = navArgs.itemId,
                entitlementTags = navArgs.entitlementTags,
            )
                .toBundle()

            else -> null
        }

        // The start destination is set on the inflated graph before setGraph, so startArgs are
        // delivered to the chosen screen.
        navController.setGraph(
            navController.navInflater.inflate(R.navigation.app_graph_auth).apply {
                setStartDestination(startDestination)
            },
            startArgs
        )
    }

    companion object {
        /**
         * Builds the launch intent; the start string should be one of the values matched in
         * onCreate, and any other value is treated like "LOGIN".
         */
        fun createIntent(
            context: Context,
            startDestination: String = "LOGIN",
            itemId: String? = null,
            entitlementTags: Array<String>? = null,
        ): Intent {
            return Intent(context, AuthenticationActivity::class.java)
                .putExtras(AuthenticationActivityArgs(startDestination, itemId, entitlementTags).toBundle())
        }

        fun start(
            context: Context,
            startDestination: String = "LOGIN",
            itemId: String? = null,
            entitlementTags: Array<String>? = null,
        ) {
            context.startActivity(createIntent(context, startDestination, itemId, entitlementTags))
        }
    }
}
