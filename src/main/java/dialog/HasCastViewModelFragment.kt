package dialog

import androidx.fragment.app.Fragment

/**
 * A dialog fragment whose host is told when it is dismissed; the listener runs with the dialog as
 * receiver (BootstrapActivity's exit and force-update dialogs).
 */
interface HasCastViewModelFragment {
    fun setDismissListener(listener: Fragment.() -> Unit)
}
