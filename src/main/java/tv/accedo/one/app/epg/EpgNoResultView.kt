/*
 * Shows an icon, a title and a description as an empty-state panel, inflating one of two layouts
 * chosen by an XML attribute. The init block reads that attribute and inflates the layout into
 * this view. It then keeps the three child views and applies the page foreground and secondary
 * colors to them. The setters fill those views and hide any whose value is null or empty.
 */
package tv.accedo.one.app.epg

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding

import res.Styleable

import app.extensions.setTextColorRes
import app.util.inflater
import app.util.getViewThemeColor
import app.ui.binding.BarrierItemBinding
import app.ui.binding.ItemInfoBinding
import tv.accedo.one.app.R

class EpgNoResultView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStylesRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, defStylesRes) {

    /**
     * Two-argument constructor for XML inflation, which passes zero for both the default style
     * attribute and the style resource.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    private var titleView: AppCompatTextView? = null
    private var descriptionView: AppCompatTextView? = null
    private var iconView: AppCompatImageView? = null
    private var binding: ViewBinding? = null

    init {
        // The first styleable attribute selects which layout variant is inflated
        var layout = 0
        if (attrs != null) {
            val styledAttrs = context.obtainStyledAttributes(
                attrs, Styleable.EpgNoResultView, defStyleAttr, defStylesRes
            )

            // If reading the attribute throws, layout stays 0 and the default layout is used;
            // recycle still runs afterwards.
            try {
                layout = styledAttrs.getInt(0, 0)
            } catch (e: Exception) {
            }

            styledAttrs.recycle()
        }

        // Only the value 1 picks BarrierItemBinding. A value of 0, a missing attribute or any
        // other value falls back to ItemInfoBinding.
        when (layout) {
            1 -> BarrierItemBinding.inflate(context.inflater, this).also {
                binding = it

                iconView = it.listItemCheckedIcon
                titleView = it.listItemTxt
                descriptionView = it.lbl
            }
            else -> ItemInfoBinding.inflate(context.inflater, this).also {
                binding = it

                iconView = it.listItemCheckedIcon
                titleView = it.listItemTxt
                descriptionView = it.lbl
            }
        }

        // Colors are set after inflation, so they apply to whichever layout was chosen.
        iconView?.imageTintList = ColorStateList.valueOf(getViewThemeColor(
            R.color.page_foreground
        ))
        titleView?.setTextColorRes(R.color.page_foreground)
        descriptionView?.setTextColorRes(R.color.page_secondary)
    }

    /**
     * A null or empty title hides the view instead of leaving a blank gap. The description and
     * icon setters follow the same rule.
     */
    fun setTitle(title: String?) {
        titleView?.text = title
        titleView?.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setDescription(description: String?) {
        descriptionView?.text = description
        descriptionView?.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setIconDrawable(drawable: Drawable?) {
        iconView?.setImageDrawable(drawable)
        iconView?.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    companion object
}
