package tv.accedo.one.app.customview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.util.getViewThemeColor
import com.bumptech.glide.Glide
import tv.accedo.one.app.R
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.NavBar

/**
 * The bar at the top of a screen: a [toolbar] with one centre item (a text or an image) and
 * optional items added at its end.
 */
class OneNavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The toolbar a screen can make its support action bar. */
    val toolbar: Toolbar = Toolbar(context)

    private val centerContainer = FrameLayout(context)
    private val endContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private var bindingContext: BindingContext = GlobalBindingContext.current
    private var centerItem: NavBar.NavBarStyle.Item = NavBar.NavBarStyle.Item()

    init {
        toolbar.addView(centerContainer, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        toolbar.addView(endContainer, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END))
        addView(toolbar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setBackgroundColor(getViewThemeColor(R.color.navigation_bar_background))
    }

    /** Makes the toolbar's navigation button go back from [fragment]'s screen. */
    fun onCreateNavigationBar(fragment: Fragment) {
        toolbar.setNavigationIcon(R.drawable.arrow_left)
        toolbar.setNavigationOnClickListener {
            fragment.activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /** Binds the context the items are evaluated in, and shows the centre item again with it. */
    @Suppress("UNUSED_PARAMETER")
    fun bindContext(owner: LifecycleOwner, bindingContext: BindingContext) {
        this.bindingContext = bindingContext
        setItem(centerItem, bindingContext)
    }

    /** Shows [title] as the centre item. */
    @Suppress("UNUSED_PARAMETER")
    fun bindTitle(owner: LifecycleOwner, title: String) {
        setItem(NavBar.NavBarStyle.Item(NavBar.NavBarStyle.Item.TEXT, title), bindingContext)
    }

    /** Shows [title] in the centre and [subtitle] (when not blank) as the toolbar subtitle. */
    fun setHeaderImageUrlAndTitle(title: String, subtitle: String, bindingContext: BindingContext) {
        setItem(NavBar.NavBarStyle.Item(NavBar.NavBarStyle.Item.TEXT, title), bindingContext)
        toolbar.subtitle = subtitle.takeIf { it.isNotBlank() }
    }

    /** Applies the background of [style] and shows its centre item. */
    fun applyStyle(style: NavBar.NavBarStyle) {
        if (style.background == NavBar.NavBarStyle.Background.GRADIENT) {
            background = null
        } else {
            setBackgroundColor(getViewThemeColor(R.color.navigation_bar_background))
        }
        setItem(style.center, bindingContext)
    }

    /** Replaces the centre item. */
    fun setItem(item: NavBar.NavBarStyle.Item, bindingContext: BindingContext) {
        centerItem = item
        centerContainer.removeAllViews()
        createItemView(item, bindingContext)?.let { centerContainer.addView(it) }
    }

    /** Adds [item] at the end of the bar and returns its view, or null for an item of type NONE. */
    fun addItem(item: NavBar.NavBarStyle.Item, bindingContext: BindingContext): View? =
        createItemView(item, bindingContext)?.also { endContainer.addView(it) }

    private fun createItemView(item: NavBar.NavBarStyle.Item, bindingContext: BindingContext): View? {
        val value = bindingContext.evaluate(item.value, item.value)
        return when (item.type) {
            NavBar.NavBarStyle.Item.TEXT -> AppCompatTextView(context).apply {
                text = value
                setTextColor(getViewThemeColor(R.color.textColorPrimary))
            }
            NavBar.NavBarStyle.Item.IMAGE -> AppCompatImageView(context).apply {
                adjustViewBounds = true
                Glide.with(this).load(value).into(this)
            }
            else -> null
        }
    }
}
