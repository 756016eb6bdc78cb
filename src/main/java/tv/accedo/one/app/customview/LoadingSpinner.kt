package tv.accedo.one.app.customview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.di.StyleableAttrs
import app.util.applyLoadingSpinner
import app.util.getViewThemeColor
import tv.accedo.one.app.R

class LoadingSpinner : FrameLayout {
    var progressBar: ProgressBar? = null
    var progressType: Int = 0
    var progressStyle: Int = R.style.LoadingSpinner_Circular

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStylesRes: Int) : super(context, attrs, defStyleAttr, defStylesRes) {
        // Returning here leaves progressBar null, so applyColors does nothing in the layout
        // editor.
        if (isInEditMode) return // Disable rendering for Preview in layout editor

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.LOADING_SPINNER_STYLEABLE, defStyleAttr, defStylesRes)
            try {
                // The type falls back to 0 when the attribute is absent.
                progressType = typedArray.getInt(0, progressType)
            } finally {
                // The typed array is recycled even if reading fails.
                typedArray.recycle()
            }
        }

        // Progress type 1 uses the horizontal bar style
        progressStyle = if (progressType == 1) {
            R.style.LoadingSpinner_Horizontal
        } else {
            R.style.LoadingSpinner_Circular
        }

        progressBar = ProgressBar(context, null, 0, progressStyle).apply {
            isIndeterminate = true
            // The horizontal bar fills the width, while the spinner keeps its own size; both are
            // centered.
            layoutParams = if (progressType == 1) {
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            } else {
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            }
        }
        // Colors are applied before the bar is added, so it is tinted from the first frame.
        applyColors(true)
        addView(progressBar)
    }

    /**
     * Applies colors to the spinner based on the current theme and overlay state.
     *
     * @param shouldOverlay `true` for a themed background; `false` for a transparent background.
     * @param forcedBackgroundColor Optional color to override the default background.
     */
    fun applyColors(shouldOverlay: Boolean, forcedBackgroundColor: Int? = null) {
        val bgColor: Int
        val progressColor: Int

        if (shouldOverlay) {
            // Spinner on a themed background
            bgColor = forcedBackgroundColor ?: getViewThemeColor(R.color.loading_spinner_background)
            progressColor = getViewThemeColor(R.color.loading_spinner_overlay_progress)
        } else {
            // Spinner over a transparent background
            bgColor = forcedBackgroundColor ?: Color.TRANSPARENT
            progressColor = getViewThemeColor(R.color.loading_spinner_progress)
        }

        // Apply background
        setBackgroundColor(bgColor)

        // Apply progress bar colors
        progressBar?.apply {
            progressTintList = ColorStateList.valueOf(progressColor)
            indeterminateTintList = ColorStateList.valueOf(progressColor)
            // Only type 0 gets the extra spinner coloring; every type gets the tint list.
            if (this@LoadingSpinner.progressType == 0) {
                applyLoadingSpinner(progressColor)
            }
        }
    }

    companion object
}
