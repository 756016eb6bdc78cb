/*
 * Adds search-field behaviour to an EditText: a clear icon that appears while there is text and
 * empties the field on a touch release over the right padding, and a search style with a rounded
 * background, text colors and search and optional microphone icons. The text watcher rewrites the
 * right compound slot on every change, replacing whatever applySearchStyle put there.
 */
package ui.style

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import dynamicui.components.DrawableFactory
import theme.TextStyles
import theme.ThemeColors
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils

@SuppressLint("ClickableViewAccessibility")
fun EditText.setupClearButton() {
    val clearIcon = ViewFactoryUtils.createIconDrawable(context, "cross_system", getViewThemeColor(ThemeColors.searchFieldForeground))
    addTextChangedListener(object: TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Keeps the left, top and bottom drawables and swaps only the right one; null or empty
            // text removes it.
            setCompoundDrawablesWithIntrinsicBounds(
                compoundDrawables[0],
                compoundDrawables[1],
                s?.let {
                    if (it.isNotEmpty()) clearIcon else null
                },
                compoundDrawables[3]
            )
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // No op
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // No op
        }
    })
    // Returns true only when it cleared the text, so every other touch still reaches the
    // EditText's own handling.
    setOnTouchListener { v, event -> onClearTouch(this, v, event) }
}

// Clears the text when the touch is released over the right compound drawable.
private fun onClearTouch(editText: EditText, v: View, event: MotionEvent): Boolean {
    var hasConsumed = false
    // compoundPaddingRight covers the right drawable and its padding, so a release anywhere in
    // that band clears the field.
    if (event.action == MotionEvent.ACTION_UP && event.x >= (editText.width - editText.compoundPaddingRight)) {
        // Setting empty text fires afterTextChanged, which then removes the clear icon.
        editText.setText("")
        hasConsumed = true
    }
    return hasConsumed
}

fun EditText.applySearchStyle(voiceSearch: Boolean = false) {
    background = DrawableFactory.createStyledDrawable(
            context,
            shape = 0,
            radius = 60,
            backgroundColor = getViewThemeColor(ThemeColors.searchFieldBackground)
    )
    this.applyTextStyle(TextStyles.SEARCH)
    setHintTextColor(getViewColorWithOpacity(ThemeColors.searchFieldForeground, 0.7f))
    setTextColor(getViewThemeColor(ThemeColors.searchFieldForeground))

    val microphoneIcon = if (voiceSearch) ViewFactoryUtils.createIconDrawable(context, "microphone_fill", getViewThemeColor(ThemeColors.searchFieldForeground)) else null

    // Search icon on the left, optional microphone icon on the right.
    setCompoundDrawablesWithIntrinsicBounds(
        ViewFactoryUtils.createIconDrawable(context, "magnifying_glass_fill", getViewThemeColor(ThemeColors.searchFieldForeground)),
        compoundDrawables[1],
        microphoneIcon,
        compoundDrawables[3]
    )
}
