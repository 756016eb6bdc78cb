/*
 * Shows a dialog with an icon, two texts and up to two action buttons, all read from the arguments
 * bundle that newInstance builds. When the view is created, each button is bound to its Action.
 * Login and subscribe actions open the authentication screen through authLauncher, pass an
 * ActionResult to actionCallback and then dismiss the dialog. Dismiss actions only close it.
 * configRepository must be set before the view is created, because binding the buttons reads its
 * config, and every dismissal reaches dismissListener through onDismiss.
 */
package tv.accedo.one.app.dialogs

import android.app.Dialog
import dialogs.BaseDialogFragment
import dialog.HasCastViewModelFragment
import androidx.fragment.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.authentication.AuthLauncher
import app.user3.ConfigRepository
import app.extensions.applyThemeBarColors
import app.ui.binding.DialogButtonsBinding
import app.util.getDrawableSafe
import app.util.getThemeColor
import app.util.hasEnabledAccounts
import app.util.hasEnabledIap
import kotlinx.coroutines.launch
import tv.accedo.one.app.R
import tv.accedo.one.app.authentication.AuthenticationActivity
import tv.accedo.one.core.model.components.basic.ButtonComponent
import ui.style.ButtonStyler

class OneDialogFragment : BaseDialogFragment(), HasCastViewModelFragment {

    /**
     * Gets the dialog, the clicked action and its outcome once a login or subscribe flow returns;
     * dismiss actions never call it.
     */
    var actionCallback: ((OneDialogFragment, Action, ActionResult) -> Unit)? = null

    private var binding: DialogButtonsBinding? = null

    /**
     * The setter gets another JVM name because the generated setDismissListener would clash with
     * the override below, whose function parameter erases to the same type.
     */
    @set:JvmName("assignDismissListener")
    var dismissListener: ((OneDialogFragment) -> Unit)? = null

    /**
     * Wraps a Fragment-receiver listener into dismissListener, replacing any listener set before.
     */
    override fun setDismissListener(listener: Fragment.() -> Unit) {
        dismissListener = { it.listener() }
    }

    private val authLauncher = AuthLauncher(fragment = this)

    /**
     * Must be assigned before onViewCreated; bindAction reads it for each button, and reading it
     * while unset throws.
     */
    lateinit var configRepository: ConfigRepository

    companion object {

        /**
         * True only for a non-null result whose action type is login or subscribe, so results of
         * dismiss actions and null both give false.
         */
        fun ActionResult?.isValidResult(): Boolean {
            return this != null && Action.validTypes.contains(this.action.type)
        }

        /**
         * Stores every parameter in the arguments under fixed keys that onViewCreated and loadIcon
         * read back. A null actionNegative leaves the first button hidden.
         */
        fun newInstance(
            title: String,
            message: String,
            actionPositive: Action,
            actionNegative: Action? = null,
            iconName: String = "generic_error",
            extras: Bundle = bundleOf(),
        ): OneDialogFragment {
            return OneDialogFragment().apply {
                arguments = bundleOf(
                    "title" to title,
                    "message" to message,
                    "actionPositive" to actionPositive,
                    "actionNegative" to actionNegative,
                    "iconName" to iconName,
                    "extras" to extras,
                )
            }
        }
    }

    data class Action(
        val text: String,
        val type: String = "dismiss",
    ) : Parcelable {
        companion object {
            val validTypes = listOf("login", "subscribe")

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<Action> = object : Parcelable.Creator<Action> {
                // Reads the two strings in the order writeToParcel wrote them; a null string fails
                // the non-null assertion.
                override fun createFromParcel(parcel: Parcel): Action {
                    return Action(
                        text = parcel.readString()!!,
                        type = parcel.readString()!!,
                    )
                }

                override fun newArray(size: Int): Array<Action?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(text)
            parcel.writeString(type)
        }
    }

    data class ActionResult(
        val action: Action,
        val code: Int,
        val data: Intent?,
    ) : Parcelable {

        companion object {
            @Suppress("unused")
            @JvmField
            val CREATOR = object : Parcelable.Creator<ActionResult> {
                override fun createFromParcel(parcel: Parcel): ActionResult {
                    return ActionResult(
                        action = Action.CREATOR.createFromParcel(parcel),
                        code = parcel.readInt(),
                        data = parcel.readParcelable(ActionResult::class.java.classLoader),
                    )
                }

                override fun newArray(size: Int): Array<ActionResult?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The action's fields are written first, so createFromParcel can read them back
            // through Action.CREATOR before code and data.
            this.action.writeToParcel(parcel, flags)
            parcel.writeInt(code)
            parcel.writeParcelable(data, flags)
        }
    }

    override fun getTheme() = R.style.OneDialogTheme

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return DialogButtonsBinding.inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no reference to a destroyed view; onViewCreated
        // returns early when it is null.
        binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.invoke(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        binding.iconView.setImageDrawable(loadIcon(requireContext()))
        binding.subtitleView.text = arguments?.getString("title")
        binding.titleView.text = arguments?.getString("message")

        isCancelable = true

        // The second button takes the positive action with the primary design, and the first
        // button takes the negative action with the secondary design.
        binding.secondButton.apply {
            ButtonStyler.applyDesign(button = this, design = ButtonComponent.Design.PRIMARY)
            bindAction(arguments?.getParcelable("actionPositive"))
        }

        binding.firstButton.apply {
            ButtonStyler.applyDesign(button = this, design = ButtonComponent.Design.SECONDARY)
            bindAction(arguments?.getParcelable("actionNegative"))
        }

        // Focus goes to the positive button unless bindAction hid it, for example when its type is
        // unknown or its feature is turned off in config.
        val button = if (binding.secondButton.visibility == View.VISIBLE) {
            binding.secondButton
        } else {
            binding.firstButton
        }

        button.requestFocus()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.applyThemeBarColors()
        }
    }

    /**
     * Looks up the drawable named by iconName and falls back to generic_error when that argument
     * is absent. Returns null when no drawable is found; otherwise it wraps the icon and tints it
     * with the dialog icon tint color.
     */
    fun loadIcon(context: Context): Drawable? {
        val iconName = arguments?.getString("iconName", "generic_error")
        val drawable = context.getDrawableSafe(iconName ?: "generic_error") ?: return null
        return DrawableCompat.wrap(drawable).apply {
            DrawableCompat.setTint(this, context.getThemeColor(R.color.dialog_icon_tint))
        }
    }

    /**
     * Makes the button visible first and hides it only in the else branch. That branch catches a
     * null action, an unknown type, and login or subscribe when accounts or in-app purchase are
     * disabled in the config.
     */
    fun Button.bindAction(action: Action?) {
        this.text = action?.text
        visibility = View.VISIBLE

        val authEnabled = configRepository.getS3Config().hasEnabledAccounts()
        val iapEnabled = configRepository.getS3Config().hasEnabledIap()
        when {
            action?.type == "login" && authEnabled -> {
                setOnClickListener {
                    // authLauncher.launch runs inside a coroutine in the fragment's
                    // lifecycleScope, and its result goes to the callback before the dialog is
                    // dismissed.
                    lifecycleScope.launch {
                        val intent = AuthenticationActivity.createIntent(context)
                        val result = authLauncher.launch(input = intent)
                        actionCallback?.invoke(
                            this@OneDialogFragment,
                            action,
                            ActionResult(action, result.resultCode, result.data),
                        )
                        dialog?.dismiss()
                    }
                }
            }

            action?.type == "subscribe" && iapEnabled -> {
                setOnClickListener { _ ->
                    val itemId = arguments?.getBundle("extras")?.getString("itemId")
                    val entitlementTags = arguments?.getBundle("extras")?.getStringArray("entitlementTags")
                    // itemId and entitlementTags come from the extras passed to newInstance and
                    // may be null when missing; they are sent with the PURCHASE mode to the
                    // authentication screen.
                    lifecycleScope.launch {
                        val intent = AuthenticationActivity.createIntent(context, "PURCHASE", itemId, entitlementTags)
                        val result = authLauncher.launch(input = intent)
                        actionCallback?.invoke(
                            this@OneDialogFragment,
                            action,
                            ActionResult(action, result.resultCode, result.data),
                        )
                        dialog?.dismiss()
                    }
                }
            }

            action?.type == "dismiss" -> {
                setOnClickListener { dialog?.dismiss() }
            }

            else -> {
                visibility = View.GONE
            }
        }
    }
}
