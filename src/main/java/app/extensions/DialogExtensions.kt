/*
 * Shows the app's dialogs from fragments and activities. Every OneDialogFragment here is built by
 * showDialog, which translates the title and message keys, attaches the config repository and
 * forwards the dismiss and action callbacks. The error variants differ mainly in the fragment
 * manager they use: a fragment's child manager or the activity's support manager.
 * showResourceErrorDialogInternal turns an ApiResult failure's error code into keys, an icon and
 * buttons before calling showDialog. The config repository comes either from the caller or,
 * through the Hilt entry point at the bottom, from the singleton component.
 */
package app.extensions

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import app.api.ApiResult
import app.user3.ConfigRepository
import app.util.ContinuationWrapper
import app.util.hasEnabledIap
import app.util.translateKey
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import dialogs.QrDialogFragment
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import tv.accedo.one.app.authentication.pages.deleteuser.DeleteUserFragment
import tv.accedo.one.app.dialogs.OneDialogFragment
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.network.NetworkErrorCodes

fun Fragment.finishIfNavigationEmpty() {
    // navigateUp returns false when there is nothing to go back to, so the activity is finished
    // instead. findNavController throws if this fragment is not inside a navigation host.
    if (!NavHostFragment.findNavController(this).navigateUp()) {
        activity?.finish()
    }
}

/**
 * Shows user delete dialog
 */
fun FragmentActivity.showDeleteUserDialog() {
    // Shown with a null tag, and each call creates a new instance.
    DeleteUserFragment().show(supportFragmentManager, null)
}

/**
 * The single builder behind every OneDialogFragment in this file. Title and message keys are
 * translated here through GlobalBindingContext, action texts are translated by the callers, and
 * iconName is passed on unchanged.
 */
private fun showDialog(
    configRepository: ConfigRepository,
    fragmentManager: FragmentManager,
    titleKey: String,
    messageKey: String,
    actionPositive: OneDialogFragment.Action,
    actionNegative: OneDialogFragment.Action? = null,
    iconName: String = "generic_error",
    tag: String? = null,
    extras: Bundle = emptyBundle(),
    onDismiss: (() -> Unit)? = null,
    onAction: ((OneDialogFragment.Action, OneDialogFragment.ActionResult) -> Unit)? = null,
) {
    val dialog = OneDialogFragment.newInstance(
        title = GlobalBindingContext.translate(titleKey),
        message = GlobalBindingContext.translate(messageKey),
        actionPositive = actionPositive,
        actionNegative = actionNegative,
        iconName = iconName,
        extras = extras,
    )
    dialog.configRepository = configRepository
    // Null callbacks are wrapped rather than skipped, so the dialog always gets a listener and the
    // caller's code runs only when given.
    dialog.setDismissListener { onDismiss?.invoke() }
    // The first callback argument is dropped, so callers see only the action and its result.
    dialog.actionCallback = { _, action, result -> onAction?.invoke(action, result) }
    dialog.show(fragmentManager, tag)
}

/**
 * Shows a generic error dialog in the child fragment manager
 */
fun Fragment.showChildErrorDialog(
    titleKey: String = "error.generic.title",
    messageKey: String = "error.generic.message",
    buttonKey: String = "button.dismiss",
    iconName: String = "generic_error",
    tag: String? = null,
    extras: Bundle = emptyBundle(),
    onDismiss : (() -> Unit)? = null
) {
    // The child fragment manager ties the dialog to this fragment. requireContext throws if the
    // fragment is not attached.
    showDialog(
        configRepository = requireContext().dialogConfigRepository(),
        fragmentManager = childFragmentManager,
        titleKey = titleKey,
        messageKey = messageKey,
        actionPositive = OneDialogFragment.Action(
            text = GlobalBindingContext.translate(buttonKey),
        ),
        iconName = iconName,
        tag = tag,
        extras = extras,
        onDismiss = onDismiss
    )
}

/**
 * A null resource falls through to the generic error texts and the dismiss button.
 */
fun Fragment.showChildResourceErrorDialog(
    configRepository: ConfigRepository,
    resource: ApiResult.Failure<*>?,
    tag: String? = null,
    extras: Bundle = emptyBundle(),
) {
    showResourceErrorDialogInternal(
        childFragmentManager,
        configRepository,
        resource,
        tag,
        extras
    )
}


/**
 * Shows a generic error dialog
 */
fun FragmentActivity.showErrorDialog(
    titleKey: String = "error.generic.title",
    messageKey: String = "error.generic.message",
    buttonKey: String = "button.dismiss",
    iconName: String = "generic_error",
    tag: String? = null,
    extras: Bundle = emptyBundle()
) {
    // Does nothing once the activity is destroyed, so no dialog is added to a fragment manager
    // that is being torn down.
    if (!isDestroyed) {
        showDialog(
            configRepository = dialogConfigRepository(),
            fragmentManager = supportFragmentManager,
            titleKey = titleKey,
            messageKey = messageKey,
            actionPositive = OneDialogFragment.Action(
                text = GlobalBindingContext.translate(buttonKey),
            ),
            iconName = iconName,
            tag = tag,
            extras = extras
        )
    }
}

/**
 * Same mapping as the fragment variant, but the dialog goes to the activity's support fragment
 * manager and the failure must be non-null.
 */
fun FragmentActivity.showResourceErrorDialog(
    configRepository: ConfigRepository,
    resource: ApiResult.Failure<*>,
    tag: String? = null,
    extras: Bundle = emptyBundle(),
) {
    showResourceErrorDialogInternal(
        supportFragmentManager,
        configRepository,
        resource,
        tag,
        extras
    )
}

/**
 * Starts from the generic texts, the generic icon and a single dismiss button, and overrides only
 * what a recognised error code needs. A null resource or any other code keeps the defaults.
 * Example: GEO_BLOCKED swaps the icon, title and message but keeps the dismiss button.
 */
private fun showResourceErrorDialogInternal(
    fragmentManager: FragmentManager,
    configRepository: ConfigRepository,
    resource: ApiResult.Failure<*>?,
    tag: String? = null,
    extras: Bundle = emptyBundle(),
    onDismiss: (() -> Unit)? = null,
    onAction: ((OneDialogFragment.Action, OneDialogFragment.ActionResult) -> Unit)? = null
) {
    // Unlike the public generic helpers, which pass the raw icon name, the default icon here goes
    // through translateKey.
    var iconName = translateKey("generic_error")
    var titleKey = "error.generic.title"
    var messageKey = "error.generic.message"
    var actionNegative: OneDialogFragment.Action? = null
    var actionPositive =
        OneDialogFragment.Action(
            text = GlobalBindingContext.translate("button.dismiss"),
        )
    when (resource?.errorCode) {
        NetworkErrorCodes.GEO_BLOCKED -> {
            iconName = translateKey("geo_restriction")
            titleKey = "app.geoRestriction.title"
            messageKey = "app.geoRestriction.message"
        }

        NetworkErrorCodes.NO_CONNECTION -> {
            titleKey = "error.networkConnection.title"
            messageKey = "error.networkConnection.message"
        }

        NetworkErrorCodes.AUTHENTICATION_REQUIRED -> {
            messageKey = "error.authenticationRequired.message"
            titleKey = "error.authenticationRequired.title"
            // The type "login" is what lets the action handler distinguish this choice
            // from the plain back-to-browse action.
            actionPositive = OneDialogFragment.Action(
                text = GlobalBindingContext.translate("button.login"),
                type = "login"
            )
            actionNegative =
                OneDialogFragment.Action(
                    GlobalBindingContext.translate("button.backToBrowse"),
                )
        }

        NetworkErrorCodes.ENTITLEMENT_REQUIRED -> {
            titleKey = "error.entitlementRequired.title"
            messageKey = "error.entitlementRequired.message"

            // With in-app purchase enabled in the S3 config, the dialog offers a subscribe action
            // plus back to browse. Without it there is a single back to browse button and no
            // negative action.
            if (configRepository.getS3Config().hasEnabledIap()) {
                actionPositive = OneDialogFragment.Action(
                    text = GlobalBindingContext.translate("error.entitlementRequired.button"),
                    type = "subscribe"
                )
                actionNegative =
                    OneDialogFragment.Action(
                        GlobalBindingContext.translate("button.backToBrowse"),
                    )
            } else
                actionPositive = OneDialogFragment.Action(
                    text = GlobalBindingContext.translate("button.backToBrowse"),
                )

        }

        // Only the texts change; the icon and dismiss button stay generic.
        NetworkErrorCodes.DEVICE_CONCURRENCY -> {
            titleKey = "error.playbackConcurrency.title"
            messageKey = "error.playbackConcurrency.message"
        }

        else -> Unit
    }
    // onDismiss and onAction are set only by awaitErrorDialogResult and stay null for the plain
    // show calls.
    showDialog(
        configRepository = configRepository,
        fragmentManager = fragmentManager,
        titleKey = titleKey,
        messageKey = messageKey,
        actionPositive = actionPositive,
        actionNegative = actionNegative,
        iconName = iconName,
        tag = tag,
        extras = extras,
        onDismiss = onDismiss,
        onAction = onAction
    )
}

/**
 * Shows a QR code dialog
 */
fun FragmentActivity.showQrCodeDialog(link: String, qrCodeUrl: String?) {
    // qrCodeUrl may be null, while the link is always passed.
    QrDialogFragment.newInstance(link, qrCodeUrl).show(supportFragmentManager, null)
}

/**
 * Shows a missing page configuration error dialog
 */
fun FragmentActivity.showMissingPageDialog() {
    // Reuses the generic activity error dialog, so the isDestroyed check applies and no callbacks
    // are attached.
    showErrorDialog(
        titleKey = "error.missingPage.title",
        messageKey = "error.missingPage.message",
        buttonKey = "button.goBack",
        iconName = "configuration_error"
    )
}

/**
 * Shows a personalisation dialog
 */
fun FragmentActivity.showPersonalisationDialog(uiMode: PersonalisationDialogFragment.UiMode) {
    PersonalisationDialogFragment.newInstance(uiMode).show(supportFragmentManager, null)
}

/**
 * Shows error dialog fragment and suspends until dismissed or action taken
 * Returns null if dismissed, ActionResult if action was clicked
 */
suspend fun Fragment.awaitErrorDialogResult(
    configRepository: ConfigRepository,
    resource: ApiResult.Failure<*>?,
    tag: String? = null,
    extras: Bundle = emptyBundle(),
): OneDialogFragment.ActionResult? = suspendCancellableCoroutine { continuation ->
    val wrappedContinuation = ContinuationWrapper(continuation)
    // Shown in the child fragment manager. A dismiss resumes the caller with null and an action
    // resumes it with its ActionResult, both through the same ContinuationWrapper.
    showResourceErrorDialogInternal(
        childFragmentManager,
        configRepository,
        resource,
        tag,
        extras,
        onDismiss = { wrappedContinuation.resume(null) },
        onAction = { _, result -> wrappedContinuation.resume(result) }
    )
}

/** The config the dialogs read (which of their login/subscribe buttons apply). */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ErrorDialogEntryPoint {
    /**
     * Lets code without injection reach the ConfigRepository bound in the singleton component.
     */
    fun configRepository(): ConfigRepository
}

/**
 * Resolves through applicationContext, so any Context can be used.
 */
fun Context.dialogConfigRepository(): ConfigRepository =
    EntryPointAccessors.fromApplication(applicationContext, ErrorDialogEntryPoint::class.java).configRepository()
