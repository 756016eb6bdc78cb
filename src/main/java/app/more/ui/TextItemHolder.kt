/*
 * Shows a read-only MoreItem as two title-styled text lines with an icon loaded from item.link.
 * The recoloured bitmap is cached in the holder together with the link it came from, so rebinding
 * the same link reuses it. The icon is always shown and the spinner always hidden.
 */
package app.more.ui

import tv.accedo.one.app.R
import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.core.view.isVisible
import app.extensions.loadRecoloredImage
import app.more.MoreItemViewHolder
import app.ui.binding.LoadingButtonBinding
import app.util.layoutInflater
import app.util.getViewThemeColor
import app.util.textClassToStyle
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.config.MoreItem
import ui.style.applyTextStyle

class TextItemHolder(
    parent: ViewGroup,
    val binding: LoadingButtonBinding = LoadingButtonBinding.inflate(parent.context.layoutInflater, parent, false)
) : MoreItemViewHolder(parent, binding.root)
{
    /**
     * The cache is per holder; it is replaced when a recycled holder binds an item with a
     * different link.
     */
    private var iconBitmap: Bitmap? = null
    private var loadedLink: String? = null

    override fun bind(item: MoreItem, bindingContext: BindingContext)
    {
        with(binding.subtitleText) {
            setText(item.title)
            applyTextStyle(textClassToStyle(TextClass.TITLE_2))
            setTextColor(getViewThemeColor(R.color.on_color_background_secondary))
        }

        with(binding.titleText) {
            setText(item.text)
            applyTextStyle(textClassToStyle(TextClass.TITLE_2))
            setTextColor(getViewThemeColor(R.color.on_color_background_primary))
        }

        // The image is reloaded when the link changes or the previous load returned null, so a
        // failed load for the same link is retried on every bind.
        if (item.link != loadedLink || iconBitmap == null) {
            loadedLink = item.link
            iconBitmap = parent.context.loadRecoloredImage(item.link)
        }
        iconBitmap?.let {
            binding.iconView.setImageBitmap(it)
            binding.iconView.setBackgroundResource(R.color.on_color_background_primary)
        } ?: run {
            binding.iconView.setImageResource(R.drawable.ic_web_fallback)
        }

        // This row never waits, so the icon is forced visible and the spinner hidden.
        binding.iconView.isVisible = true
        binding.spinner.isVisible = false
    }
}
