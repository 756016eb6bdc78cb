/*
 * Shows a link as short text next to an image, with a single button that closes the dialog.
 * newInstance puts the link and an optional image URL into the arguments bundle, and onViewCreated
 * reads them back when it styles the views. If an image URL is given, ResourceLoader loads the
 * image from it. Otherwise the image is built from the link in a coroutine on the fragment's
 * lifecycleScope. In both cases a spinner replaces the icon until the image is ready.
 */
package dialogs

import tv.accedo.one.app.R
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.extensions.applyThemeBarColors
import app.extensions.loadRecoloredImage
import app.ui.binding.LoadingButtonBinding
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import app.util.textClassToStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.resource.ResourceLoader
import ui.style.applyDesign as applyButtonDesign
import ui.style.applyTextStyle

class QrDialogFragment : BaseDialogFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private var binding: LoadingButtonBinding? = null

    private fun dismissOnClick(view: View) {
        // cancel() runs the dialog's cancel listener, if one is set, before it dismisses the
        // dialog.
        dialog?.cancel()
    }

    override fun getTheme(): Int = R.style.OneQrDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LoadingButtonBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.run {
            // A missing link becomes empty text, so the subtitle shows nothing.
            val link = arguments?.getString(PARAM_LINK) ?: ""
            val qrCodeUrl = arguments?.getString(PARAM_QR_CODE_URL)


            root.apply {
                // Keep the root background at 90% opacity.
                background = ColorDrawable(getViewColorWithOpacity(R.color.qr_dialog_background, 0.9f))
            }

            // Setup texts.
            subtitleText.apply {
                val shortDisplayLink = link
                    .replace("http://", "")
                    .replace("https://", "")

                // Links of 52 or more characters after stripping are hidden, not shortened: a
                // 51-character link is shown, while a 52-character one leaves the subtitle empty.
                val displayLink = if (shortDisplayLink.length < 52) shortDisplayLink else ""

                text = displayLink

                applyTextStyle(textClassToStyle(TextClass.TITLE_2))
                setTextColor(getViewThemeColor(R.color.element_external_link_dialog_link))
            }

            titleText.apply {
                text = GlobalBindingContext.translate("qrPage.externalLink.message")
                applyTextStyle(textClassToStyle(TextClass.TITLE_2))
                setTextColor(getViewThemeColor(R.color.element_external_link_dialog_icon))
            }

            spinner.apply {
                applyColors(shouldOverlay = false)
            }

            iconView.apply {
                setBackgroundResource(R.color.element_external_link_dialog_icon)
            }

            // Both branches hide the icon and show the spinner first, then swap them back once an
            // image is available.
            if (qrCodeUrl != null) {
                iconView.visibility = View.INVISIBLE
                spinner.visibility = View.VISIBLE

                with(ResourceLoader) {
                    // The swap back happens only inside onSuccess, so the spinner stays visible
                    // until the remote image has loaded.
                    iconView.loadImage(
                        url = qrCodeUrl,
                        onSuccess = {
                            iconView.visibility = View.VISIBLE
                            spinner.visibility = View.GONE
                        },
                    )
                }
            } else {
                // Without a QR code URL, build the image from the link off the main thread.
                lifecycleScope.launch(Dispatchers.Main) {
                    iconView.visibility = View.INVISIBLE
                    spinner.visibility = View.VISIBLE

                    // withContext hands the result back on Main, so the bitmap and visibility
                    // changes below run on the main thread; the coroutine is cancelled when the
                    // fragment's lifecycle is destroyed.
                    val bitmap = withContext(Dispatchers.Default) {
                        iconView.context.loadRecoloredImage(link)
                    }

                    iconView.setImageBitmap(bitmap)
                    iconView.visibility = View.VISIBLE
                    spinner.visibility = View.GONE
                }
            }

            // actionButton is styled only after setupActionButton(true); it is nullable, so the
            // block below is skipped when the button is absent.
            setupActionButton(true)

            actionButton?.apply {
                setOnClickListener { dismissOnClick(it) }
                applyButtonDesign(ButtonComponent.Design.SECONDARY)
                text = GlobalBindingContext.translate("button.close")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Applies the theme bar colours to the dialog's own window, which is separate from the
            // activity's window.
            window?.applyThemeBarColors()
        }
    }

    companion object {
        const val PARAM_LINK = "link"
        const val PARAM_QR_CODE_URL = "qrCodeUrl"

        /**
         * A null qrCodeUrl is stored as null, so getString later returns null and the dialog
         * builds its image from the link.
         */
        fun newInstance(
            link: String,
            qrCodeUrl: String?,
        ) = QrDialogFragment().apply {
            arguments = bundleOf(
                PARAM_LINK to link,
                PARAM_QR_CODE_URL to qrCodeUrl
            )
        }
    }
}
