package app.ui.focus

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that knows which of its attached children is checked, so focus can return to it.
 */
open class CheckedRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    /** The first attached child that is [Checkable] and checked, or null. */
    val checkedChild: View?
        get() = children.firstOrNull { (it as? Checkable)?.isChecked == true }
}
