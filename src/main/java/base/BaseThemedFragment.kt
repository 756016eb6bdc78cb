package base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment

/** A screen, shown in place or as a dialog, whose views are inflated with its own theme, [themeResId]. */
abstract class BaseThemedFragment : DialogFragment() {
    abstract val themeResId: Int

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        return inflater.cloneInContext(ContextThemeWrapper(inflater.context, themeResId))
    }

    /** Leaves this screen, whether it is shown as a dialog or in place. */
    fun closeScreen() {
        dismiss()
    }
}
