/*
 * Shows a purchase's progress and outcome in a dialog driven by a state. The host calls init or
 * withState before or after the view exists, and render applies the stored values once a binding
 * is present. LOADING shows the package title and cannot be cancelled. SUCCESS and ERROR show an
 * OK button, and both OK and cancel report null through onAction. getErrorTitleDescription maps a
 * failure reason to a pair of translation keys.
 */
package tv.accedo.one.app.iap

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.ui.binding.DialogBinding
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.plugins.interfaces.IapPlugin

/**
 * The purchase progress dialog: a wait message while buying, then the result. Its button (or a
 * dismissal) reports through [onAction]; the screen decides where to go from there.
 */
class IAPPurchaseDialogFragment : DialogFragment() {

    enum class State { LOADING, SUCCESS, ERROR }

    /**
     * Changed only through init, so the stored values and the rendering stay in step.
     */
    var state: State = State.LOADING
        private set
    /**
     * Called with null on OK or cancel; by default it does nothing, so the host has to assign it
     * to react.
     */
    var onAction: (OneAction?) -> Unit = {}

    private var purchaseOperation: IapPlugin.PurchaseOperation? = null
    private var onePackage: IapPlugin.OnePackage? = null
    private var exception: IapPlugin.IapException? = null
    private var binding: DialogBinding? = null

    /**
     * Sets only the state, and resets the operation, package and exception to null.
     */
    fun withState(state: State): IAPPurchaseDialogFragment = apply { init(state) }

    fun init(
        state: State,
        purchaseOperation: IapPlugin.PurchaseOperation? = null,
        onePackage: IapPlugin.OnePackage? = null,
        onePlugInException: IapPlugin.IapException? = null,
    ) {
        this.state = state
        this.purchaseOperation = purchaseOperation
        this.onePackage = onePackage
        this.exception = onePlugInException
        // Before the view exists this only stores the values, and onViewCreated renders them
        // later.
        binding?.let { render(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        DialogBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.let { render(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Back or an outside touch reports null, just as the OK button does; this is possible only
     * once the state has left LOADING.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onAction(null)
    }

    private fun render(b: DialogBinding) {
        // The dialog cannot be dismissed while the purchase is in progress.
        isCancelable = state != State.LOADING
        // A package without details gives an empty message.
        val title = onePackage?.skuDetails?.title.orEmpty()
        when (state) {
            State.LOADING -> {
                b.title.text = GlobalBindingContext.translate("iap.purchase.loading.title")
                b.message.text = title
                b.buttons.visibility = View.GONE
            }
            State.SUCCESS -> {
                b.title.text = GlobalBindingContext.translate(
                    when (purchaseOperation) {
                        IapPlugin.PurchaseOperation.UPGRADE -> "iap.subscription.upgrade.success.title"
                        IapPlugin.PurchaseOperation.DOWNGRADE -> "iap.subscription.downgrade.success.title"
                        null -> "iap.purchase.success.title"
                    }
                )
                b.message.text = GlobalBindingContext.translate("iap.purchase.success.message")
                showButton(b)
            }
            State.ERROR -> {
                val (errorTitle, errorMessage) = getErrorTitleDescription(exception)
                b.title.text = errorTitle
                b.message.text = errorMessage
                showButton(b)
            }
        }
    }

    private fun showButton(b: DialogBinding) {
        b.buttons.visibility = View.VISIBLE
        b.button2.visibility = View.GONE
        b.button1.text = GlobalBindingContext.translate("button.ok")
        b.button1.setOnClickListener {
            // dismiss does not go through onCancel, so onAction is called here explicitly.
            dismiss()
            onAction(null)
        }
    }
}

/**
 * The title and message shown for a failed purchase or offer load, by the failure's reason.
 */
fun getErrorTitleDescription(exception: IapPlugin.IapException?): Pair<String, String> {
    // A null exception or an unlisted reason falls back to error.generic. Each key gives a title
    // and a message; for example, PURCHASE_ITEM_ALREADY_OWNED gives iap.error.alreadyOwned.title
    // and iap.error.alreadyOwned.message.
    val key = when (exception?.reason) {
        IapPlugin.IapException.Reason.PURCHASE_VALIDATION_FAILED,
        IapPlugin.IapException.Reason.PURCHASE_VALIDATION_SERVER_FAILURE,
        IapPlugin.IapException.Reason.PURCHASE_VALIDATION_CONFLICT -> "iap.error.validation"
        IapPlugin.IapException.Reason.PURCHASE_PROFILE_ENTITLEMENTS_UNAVAILABLE,
        IapPlugin.IapException.Reason.OFFERS_LOADING_PROFILE_ENTITLEMENTS_UNAVAILABLE -> "iap.error.entitlements"
        IapPlugin.IapException.Reason.PURCHASE_ITEM_ALREADY_OWNED -> "iap.error.alreadyOwned"
        else -> "error.generic"
    }
    return GlobalBindingContext.translate("$key.title") to GlobalBindingContext.translate("$key.message")
}
