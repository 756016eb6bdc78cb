package dialogs

import androidx.fragment.app.DialogFragment

/** Base of the app's dialogs. */
open class BaseDialogFragment : DialogFragment() {
    /** The dialog's theme; 0 keeps the default one. */
    open fun getThemeResId(): Int = 0

    override fun getTheme(): Int = getThemeResId().takeIf { it != 0 } ?: super.getTheme()

    /** Sets whether the dialog can be cancelled, which its close action button does. */
    fun setupActionButton(cancelable: Boolean) {
        isCancelable = cancelable
    }
}
