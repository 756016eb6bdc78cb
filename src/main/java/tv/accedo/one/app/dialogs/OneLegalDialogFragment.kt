/*
 * Shows the terms and conditions from the S3 config in a dialog. It loads a URL or HTML into a
 * WebView, renders markdown in a text view, or shows an error view when all three are empty. The
 * binding is set in onCreateView and cleared in onDestroyView, and every setup method reads it
 * first and returns early when it is gone. In "CONFIRM" mode, cancel and accept buttons are added:
 * accept stores the terms version, dismisses, then calls the accept listener. Cancelling the
 * dialog reaches the cancel listener through onCancel.
 */
package tv.accedo.one.app.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.BaseMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.view.isVisible
import androidx.navigation.fragment.navArgs

import javax.inject.Inject

import app.binding.BindingContexts
import app.extensions.applyThemeBarColors
import app.ui.binding.MarkdownPageBinding
import app.user2.SettingsStore
import app.user3.ConfigRepository
import app.util.getDrawableSafe
import app.util.getViewThemeColor
import util.isRemoteControlDevice
import app.util.textClassToStyle
import dagger.hilt.android.AndroidEntryPoint

import dialogs.BaseDialogFragment
import dialogs.LegalDialogArgs

import app.logging.Logger

import tv.accedo.one.app.R
import tv.accedo.one.app.customview.textinput.OneMarkdownTextView
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.components.basic.ButtonComponent

import ui.style.ButtonDrawables
import ui.style.ButtonStyler
import ui.style.applyTextStyle
import ui.style.fadeIn
import ui.style.setScrollbarDrawables

/**
 * Called by the accept button after it has stored the terms version and dismissed this dialog.
 */
typealias OnAcceptListener = (dialog: OneLegalDialogFragment) -> Unit
/**
 * Called from onCancel, after the base class has handled the cancel.
 */
typealias OnCancelListener = (dialog: OneLegalDialogFragment) -> Unit

@AndroidEntryPoint(BaseDialogFragment::class)
class OneLegalDialogFragment : Hilt_OneLegalDialogFragment() {

    /**
     * navArgs reads the arguments Bundle on first access, so the fragment needs arguments such as
     * those set by create() before args is read.
     */
    private val argsLazy: LegalDialogArgs by navArgs()
    private var onAcceptListener: OnAcceptListener? = null
    private var onCancelListener: OnCancelListener? = null
    /**
     * Non-null only between onCreateView and onDestroyView; each method that touches views copies
     * it to a local and returns when it is null.
     */
    private var binding: MarkdownPageBinding? = null

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var preferencesDataStore: SettingsStore

    /**
     * Supplies the translations for the title, the button labels and the missing-page texts.
     */
    private var bindingContext: BindingContext = BindingContexts.createBindingContext()

    //region: Public Method

    private val args: LegalDialogArgs
        get() = argsLazy

    fun setOnAcceptListener(l: OnAcceptListener?) {
        onAcceptListener = l
    }

    fun setOnCancelListener(l: OnCancelListener?) {
        onCancelListener = l
    }

    //endregion

    fun setupMarkdownContent(callback: (view: OneMarkdownTextView) -> Unit) {
        // Does nothing if called before the view exists or after it is destroyed; the callback is
        // then never run.
        val binding = this.binding ?: return

        binding.noResultView.isVisible = false
        binding.loadingSpinner.isVisible = false
        binding.webView.isVisible = false

        // apply markdown style
        val markdownTextView = binding.markdownView
        markdownTextView.applyTextStyle(textClassToStyle(TextClass.BODY))
        markdownTextView.setTextColor(markdownTextView.getViewThemeColor(R.color.textColorPrimary))

        // re-adjust the textview for remote control device
        if (markdownTextView.context.isRemoteControlDevice()) {
            markdownTextView.setLinkTextColor(
                markdownTextView.getViewThemeColor(R.color.textColorPrimary)
            )
            markdownTextView.setLinksClickable(false)
            markdownTextView.autoLinkMask = 0
            markdownTextView.movementMethod = BaseMovementMethod()
        }
        markdownTextView.isVisible = true

        // apply scroll bar style
        binding.scrollView.apply {
            setScrollbarDrawables(
                track = ButtonDrawables.createTranslucentBackground(
                    context
                ),
                thumb = ButtonDrawables.createSolidRoundedBackground(
                    context
                )
            )
            isVisible = true
        }

        // The callback runs last, so content set through it, such as setMarkdown, lands in a view
        // that is already styled and visible.
        callback(binding.markdownView)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebContent(callback: (view: WebView) -> Unit) {
        val binding = this.binding ?: return

        binding.noResultView.isVisible = false
        binding.markdownView.isVisible = false
        binding.scrollView.isVisible = false

        // hide WebView until page is fully loaded
        binding.webView.apply {
            // Alpha 0 keeps the WebView laid out but invisible until onPageFinished fades it in.
            alpha = 0f
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Set only by main-frame errors; once it is true, onPageFinished no longer fades
                // the page in, so the error view stays shown.
                var hasError = false

                override fun onPageFinished(view: WebView, url: String) {
                    // Skips the fade-in if the fragment is being removed or is detached by the
                    // time loading ends.
                    if (!hasError && !isRemoving && !isDetached) {
                        binding.webView.fadeIn()
                        binding.loadingSpinner.isVisible = false
                    }
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    // Failures of subresources such as images or scripts are ignored; only a
                    // failed main document shows the error view.
                    if (!request.isForMainFrame) return
                    hasError = true
                    showMissingPageError()
                }
            }
        }

        // apply loading spinner color
        binding.loadingSpinner.apply {
            applyColors(true)
            isVisible = true
        }

        // The callback starts the load only after the client is set, so the client receives that
        // load's finish and error events.
        callback(binding.webView)
    }

    /**
     * Hides the title and every content view, then fills noResultView with translated missing-page
     * texts. It is reached both when the config has no content and when the WebView main frame
     * fails.
     */
    fun showMissingPageError() {
        val binding = this.binding ?: return
        binding.loadingSpinner.isVisible = false
        binding.titleView.isVisible = false
        binding.webView.isVisible = false
        binding.markdownView.isVisible = false
        binding.scrollView.isVisible = false

        // show error view
        binding.noResultView.apply {
            setIconDrawable(context.getDrawableSafe("configuration_error"))
            setTitle(bindingContext.translate("error.missingPage.title"))
            setDescription(bindingContext.translate("error.missingPage.message"))
            isVisible = true
        }

        Logger.error("One of the follow values must be set: url, html, markdown")
    }

    //region: System Method

    override fun getTheme(): Int {
        return R.style.ThemeOverlay_Material3_Dialog_Alert
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // window can be null, hence the safe call before the bar colors are applied.
        val dialog = super.onCreateDialog(savedInstanceState)

        // apply system bar color
        dialog.window?.applyThemeBarColors()
        return dialog
    }

    /**
     * The base class runs first, then the listener is called with this fragment.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.invoke(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment returns the root and lets the framework
        // attach it.
        val binding = MarkdownPageBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the views and turns later setup or error calls into
        // no-ops.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = this.binding ?: return

        // Lets back press cancel the dialog, which routes through onCancel to the cancel listener.
        isCancelable = true
        val legal = configRepository.getS3Config().general.legal
        val termsAndConditions = legal.termsAndConditions

        // apply background color
        binding.root.apply {
            setBackgroundColor(getViewThemeColor(R.color.backgroundColor))
        }

        // apply title style and color
        binding.titleView.apply {
            applyTextStyle(textClassToStyle(TextClass.TITLE_2))
            setTextColor(ColorStateList.valueOf(getViewThemeColor(R.color.titleColorDark)))
            text = bindingContext.translate(termsAndConditions.title)
        }

        // show the relevant view/content
        if (termsAndConditions.url.isNotEmpty()) {
            setupWebContent { it.loadUrl(termsAndConditions.url) }
        } else if (termsAndConditions.html.isNotEmpty()) {
            setupWebContent {
                // The base and history URLs are null, and the HTML string is loaded as text/html
                // in UTF-8.
                it.loadDataWithBaseURL(
                    null,
                    termsAndConditions.html,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        } else if (termsAndConditions.markdown.isNotEmpty()) {
            setupMarkdownContent { it.setMarkdown(termsAndConditions.markdown) }
        } else {
            showMissingPageError()
        }

        // show dialog close button
        binding.closeButton?.apply {
            setOnClickListener {
                // With a dialog, cancel() triggers onCancel and the cancel listener. Without one,
                // the activity back press is used instead, and the listener is not called.
                if (dialog != null) {
                    dialog?.cancel()
                } else {
                    activity?.onBackPressed()
                }
            }
            isVisible = true
        }


        // The cancel and accept buttons are set up only when mode equals "CONFIRM" exactly; any
        // other mode leaves only the close button configured.
        if (args.mode == "CONFIRM") {
            // primaryButton carries the cancel action with SECONDARY styling, while
            // secondaryButton carries accept with PRIMARY styling.
            binding.primaryButton?.apply {
                ButtonStyler.applyDesign(this, ButtonComponent.Design.SECONDARY)
                text = bindingContext.translate("button.cancel")
                setOnClickListener {
                    dialog?.cancel()
                }
                isVisible = true
            }

            binding.secondaryButton.apply {
                ButtonStyler.applyDesign(this, ButtonComponent.Design.PRIMARY)
                text = bindingContext.translate("button.accept")
                setOnClickListener {
                    // The version is saved before dismiss and before the listener, so the listener
                    // runs after the store call has been made.
                    preferencesDataStore.setLegalTermsVersion(termsAndConditions.version)
                    dismiss()
                    onAcceptListener?.invoke(this@OneLegalDialogFragment)
                }
                isVisible = true
                // Accept takes the initial focus in confirm mode.
                requestFocus()
            }
        }
    }

    //endregion

    companion object {
        /**
         * Packs mode into the arguments that navArgs later reads; create("CONFIRM") yields the
         * version with cancel and accept buttons.
         */
        fun create(mode: String): OneLegalDialogFragment {
            val fragment = OneLegalDialogFragment()
            fragment.arguments = LegalDialogArgs(mode).toBundle()
            return fragment
        }
    }

}
