/*
 * Shows one text component as a text view whose content and color come from binding expressions.
 * Binding happens in two steps. setBindingContext evaluates the text and color expressions on a
 * background dispatcher and stores the results, and refresh later pushes the stored values into
 * the view, so callers must bind before refreshing. Both steps check the visibility binder, and a
 * hidden view keeps its last stored text and color. Extra width read from the text style is added
 * to every measured width.
 */
package app.ui.aspect

import dynamicui.components.VisibilityDelegate as TextBinder
import ui.style.applyTextStyle
import app.util.dpToPx
import app.util.localize
import app.util.parseHexColor
import app.util.textClassToStyle
import ui.StyleAttributes
import viewfactory.ViewFactory
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import android.content.Context
import android.text.TextUtils
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文本视图组件。
 */
class ComponentTextView(
    context: Context,
    private val textComponent: tv.accedo.one.core.model.components.basic.TextComponent
) : androidx.appcompat.widget.AppCompatTextView(context), ViewFactory.BindableView {

    /**
     * Holds the last evaluated color and stays 0 until a binding runs while the view is visible.
     */
    private var textColor: Int = 0
    private val textBinder = TextBinder(this, textComponent)

    private var text: String = ""
    private var extraWidth = 0

    init {
        id = View.generateViewId()
        tag = textComponent.id
        layoutParams = ViewFactoryUtils.createTextLayoutParams(
            context,
            textComponent.relativeSizes,
            textComponent.margins,
            textComponent.weight
        )

        // The style resolved from textClass is applied here and read again below for its extra
        // width attribute.
        val style = textClassToStyle(textComponent.textClass)
        this.applyTextStyle(style)
        maxLines = textComponent.maxLines
        // Text beyond maxLines is cut with an ellipsis at the end.
        ellipsize = TextUtils.TruncateAt.END

        /**
         * 额外增加的View宽度，默认为0。
         */
        val taType = context.obtainStyledAttributes(textClassToStyle(textComponent.textClass), StyleAttributes.textStyle)
        // A missing attribute gives 0, which leaves onMeasure unchanged.
        extraWidth = context.dpToPx(taType.getFloat(StyleAttributes.textStyleExtraWidth, 0f))
        // The typed array must be recycled once the value has been read.
        taType.recycle()

        gravity = ViewFactoryUtils.alignmentToGravity(textComponent.alignment)
    }

    override fun refresh() {
        // Stored values are applied only while visible, and the binder refresh runs afterwards in
        // every case.
        if (textBinder.visibility == View.VISIBLE) {
            setText(text)
            setTextColor(textColor)
        }
        textBinder.refresh()
    }

    override suspend fun setBindingContext(bindingContext: tv.accedo.one.core.databinding.BindingContext) {
        // The binder is updated first so that its visibility reflects this context before anything
        // is evaluated.
        textBinder.setBindingContext(bindingContext)
        if (textBinder.visibility != View.VISIBLE) {
            return
        }

        text = withContext(Dispatchers.Default) {
            bindingContext.evaluate(textComponent.value).localize(bindingContext)
        }

        textColor = withContext(Dispatchers.Default) {
            bindingContext.evaluate(textComponent.color.colorValue).parseHexColor()
        }
    }

    /** A text of the page itself (not of an item) shows its bound text when the page populates it. */
    override fun activate() = refresh()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (extraWidth > 0) {
            // For example, with extraWidth 16, a measured width of 100 becomes 116, and the height
            // is unchanged.
            setMeasuredDimension(measuredWidth + extraWidth, measuredHeight)
        }
    }

    override fun release() {
        super<ViewFactory.BindableView>.release()
    }
}
