package base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper

/** A screen whose views are inflated with its own theme, [themeResId]. */
abstract class BaseThemedFragment : BaseFragment() {
    abstract val themeResId: Int

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        return inflater.cloneInContext(ContextThemeWrapper(inflater.context, themeResId))
    }

    /** Leaves this screen, as the back key would. */
    fun closeScreen() {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }
}
