package app.util

import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import app.device.AmazonStrings
import app.logging.Logger

/**
 * Sends Amazon capabilities to offer account sign-in or open the application.
 * Requires the application's partner id to be non-empty.
 *
 * @param [isLoggedIn] Whether the user is logged in or not
 * @param [isAccountsEnabled] Whether accounts are enabled
 * @param [targetActivityName] The full class name of the activity to open
 */
fun Context.sendAmazonCapabilities(
    isLoggedIn: Boolean,
    isAccountsEnabled: Boolean,
    targetActivityName: String
) {
    val partnerId = getString(AmazonStrings.amazonPartnerId)

    // Nothing is sent unless this is a TV device and the partner id is non-empty.
    if (isTelevisionDevice && partnerId.isNotEmpty()) {
        val signInIntentAction = "com.amazon.device.CAPABILITIES"
        val intent = Intent().apply {
            // The broadcast is limited to this package, so only that receiver gets it.
            setPackage("com.amazon.tv.launcher")
            action = signInIntentAction
        }

        // Sign-in extras are sent only when accounts are enabled and the user is logged out. Every
        // other case, including disabled accounts, sends play extras for the same activity.
        if (isAccountsEnabled && !isLoggedIn) {
            intent.putExtra("amazon.intent.extra.SIGNIN_INTENT_ACTION", Intent.ACTION_VIEW)
            intent.putExtra("amazon.intent.extra.SIGNIN_INTENT_PACKAGE", packageName)
            intent.putExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS", targetActivityName)
            // NEW_TASK is needed to start an activity from a context that is not an activity.
            intent.putExtra(
                "amazon.intent.extra.SIGNIN_INTENT_FLAGS",
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        } else {
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", Intent.ACTION_VIEW)
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", packageName)
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", targetActivityName)
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_FLAGS", Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        intent.putExtra(
            "amazon.intent.extra.PARTNER_ID",
            partnerId
        )
        // Display Name
        intent.putExtra("amazon.intent.extra.DISPLAY_NAME", getString(AmazonStrings.amazonDisplayName))

        sendBroadcast(intent)
        Logger.info("Amazon capabilities broadcast sent.")
    }
}

private const val AMAZON_IME_PACKAGE_NAME = "com.amazon.tv.ime"

fun InputMethodInfo.isAmazonInputMethod(): Boolean {
    return packageName == AMAZON_IME_PACKAGE_NAME
}

fun InputMethodManager.isAmazonDefaultIme(context: Context): Boolean {
    // Returns false when the default input method setting is unset or matches no enabled method.
    return this.getDefaultInputMethod(context)?.isAmazonInputMethod() ?: false
}
