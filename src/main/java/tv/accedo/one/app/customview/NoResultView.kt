package tv.accedo.one.app.customview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.core.view.isVisible
import app.di.StyleableAttrs
import tv.accedo.one.app.R
import tv.accedo.one.core.model.components.basic.ButtonComponent
import ui.style.applyDesign
import app.util.dpToPxInt
import app.util.getDrawableSafe
import app.util.inflater
import app.util.getViewThemeColor
import app.ui.binding.ButtonRowBinding

/** A customizable view to be used to show when there are no result. */
class NoResultView : LinearLayout {
    private val binding: ButtonRowBinding

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStylesRes: Int) : super(context, attrs, defStyleAttr, defStylesRes) {
        // Inflating before the edit-mode return lets the layout editor show the layout.
        binding = ButtonRowBinding.inflate(context.inflater, this)

        orientation = VERTICAL
        gravity = Gravity.CENTER

        if (isInEditMode) return // Disable rendering for Preview in layout editor

        // Horizontal padding is 53dp on each side. For example, that is about 106px per side at 2x
        // density.
        setPadding(context.dpToPxInt(53), 0, context.dpToPxInt(53), 0)

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.NO_RESULTS_VIEW_STYLEABLE, defStyleAttr, defStylesRes)
            try {
                // Attribute indices: 0 description, 1 icon, 2 title
                if (typedArray.hasValue(1)) {
                    binding.iconView.setImageDrawable(typedArray.getDrawable(1))
                }
                if (typedArray.hasValue(2)) {
                    binding.subtitleText.text = typedArray.getString(2)
                }
                if (typedArray.hasValue(0)) {
                    binding.titleText.text = typedArray.getString(0)
                }
            } finally {
                typedArray.recycle()
            }
        }

        // One theme color is used for both texts and the icon tint.
        val contentColor = getViewThemeColor(R.color.page_foreground)
        binding.titleText.setTextColor(contentColor)
        binding.subtitleText.setTextColor(contentColor)
        binding.iconView.setColorFilter(contentColor)
        // This runs after the attributes are read, so the icon shown is this drawable.
        binding.iconView.setImageDrawable(context.getDrawableSafe("empty_search_results"))
        binding.button.applyDesign(ButtonComponent.Design.PRIMARY)
    }

    /** Sets the drawable for the icon/image above the text description. */
    fun setIconDrawable(drawable: Drawable?) {
        // A null drawable hides the icon instead of leaving an empty space.
        binding.iconView.isVisible = drawable != null
        binding.iconView.setImageDrawable(drawable)
    }

    /** Sets the title text; the title is hidden when blank. */
    fun setTitle(title: String?) {
        binding.subtitleText.text = title
        // The text is still assigned, but the view is hidden when the value is null, empty or
        // whitespace.
        binding.subtitleText.isVisible = title != null && !title.isNullOrBlank()
    }

    /** Sets the description text. */
    fun setDescription(description: String?) {
        binding.titleText.text = description
    }

    /**
     * Configures the button visibility and click action.
     *
     * @param title The text to display on the button.
     * @param onClickListener The listener to trigger on click. If null, the button
     * is hidden.
     */
    fun setActionButton(title: String?, onClickListener: OnClickListener?) {
        binding.button.apply {
            text = title
            // The title is set even when the button is hidden, so a later listener shows it with
            // that text.
            isVisible = onClickListener != null
            setOnClickListener(onClickListener)
        }
    }
}
