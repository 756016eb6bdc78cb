package dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import app.util.getDrawableSafe
import kotlinx.parcelize.Parcelize

/**
 * A dialog with a title, a message, an icon and one or two actions. The chosen action reaches the
 * action callback with its [ActionResult]; closing the dialog in any way calls the dismiss
 * listener.
 */
class ActionDialogFragment : BaseDialogFragment() {

    /** An action button: its [title] and the data its handler tells it apart by. */
    @Parcelize
    data class Action(
        val title: String,
        val callbackData: String = "dismiss",
    ) : Parcelable

    /** The outcome of an action: a result code and data of the flow it ran, if any. */
    @Parcelize
    data class ActionResult(
        val action: Action,
        val resultCode: Int = Activity.RESULT_CANCELED,
        val data: Intent? = null,
    ) : Parcelable

    private var dismissListener: (() -> Unit)? = null
    private var actionCallback: ((ActionDialogFragment, Action, ActionResult) -> Unit)? = null

    fun setDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    fun setActionCallback(callback: (ActionDialogFragment, Action, ActionResult) -> Unit) {
        actionCallback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val positive = args.getParcelable<Action>(ARG_POSITIVE)
        val negative = args.getParcelable<Action>(ARG_NEGATIVE)
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setIcon(requireContext().getDrawableSafe(args.getString(ARG_ICON) ?: DEFAULT_ICON))
            .apply {
                positive?.let { action -> setPositiveButton(action.title) { _, _ -> onAction(action) } }
                negative?.let { action -> setNegativeButton(action.title) { _, _ -> onAction(action) } }
            }
            .create()
    }

    private fun onAction(action: Action) {
        actionCallback?.invoke(this, action, ActionResult(action))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.invoke()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_POSITIVE = "actionPositive"
        private const val ARG_NEGATIVE = "actionNegative"
        private const val ARG_ICON = "iconName"
        private const val ARG_EXTRAS = "extras"
        private const val DEFAULT_ICON = "generic_error"

        fun newInstance(
            title: String,
            message: String,
            actionPositive: Action,
            actionNegative: Action? = null,
            iconName: String = DEFAULT_ICON,
            extras: Bundle = bundleOf(),
        ): ActionDialogFragment = ActionDialogFragment().apply {
            arguments = bundleOf(
                ARG_TITLE to title,
                ARG_MESSAGE to message,
                ARG_POSITIVE to actionPositive,
                ARG_NEGATIVE to actionNegative,
                ARG_ICON to iconName,
                ARG_EXTRAS to extras,
            )
        }

        fun create(
            title: String,
            body: String,
            positiveAction: Action,
            negativeAction: Action? = null,
            iconName: String = DEFAULT_ICON,
        ): ActionDialogFragment = newInstance(title, body, positiveAction, negativeAction, iconName)

        /** Whether [result] is that of a login action whose login flow succeeded. */
        fun isAuthenticated(result: ActionResult?): Boolean =
            result != null && result.action.callbackData == "login" && result.resultCode == Activity.RESULT_OK
    }
}
