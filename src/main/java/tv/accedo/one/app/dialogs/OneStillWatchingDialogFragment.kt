/*
 * Shows a "still watching" prompt with continue and back buttons that cannot be dismissed by back
 * press or by cancelling. The dialogType argument, read lazily via navArgs, picks the background:
 * "LIVE" gets the dark background color at 70% opacity, and any other value gets it opaque. Each
 * button calls its optional listener, then dismisses the dialog and logs the choice. The binding
 * exists only between onCreateView and onDestroyView.
 */
package tv.accedo.one.app.dialogs

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.fragment.navArgs

import app.extensions.applyThemeBarColors
import app.ui.binding.ChoiceButtonsBinding
import app.util.getThemeColor
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor

import dialogs.BaseDialogFragment as BaseContentDialogFragment
import dialogs.StillWatchingDialogArgs

import app.logging.Logger

import tv.accedo.one.app.R
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent

import ui.style.applyDesign
import ui.style.applyTextStyle

@Suppress("unused")
class OneStillWatchingDialogFragment : BaseContentDialogFragment() {
    /**
     * Read on first access; create() supplies the StillWatchingDialogArgs bundle it needs.
     */
    private val argsLazy: StillWatchingDialogArgs by navArgs()
    /**
     * Both listeners are optional. When one is null, its button still dismisses and logs.
     */
    private var onContinueListener: (() -> Unit)? = null
    private var onBackListener: (() -> Unit)? = null
    /**
     * Set in onCreateView and cleared in onDestroyView; onViewCreated returns early when it is
     * null.
     */
    private var binding: ChoiceButtonsBinding? = null

    //region: Public Method

    private val args: StillWatchingDialogArgs
        get() = argsLazy

    fun setOnBackListener(x: (() -> Unit)?) {
        onBackListener = x
    }

    fun setOnContinueListener(w: (() -> Unit)?) {
        onContinueListener = w
    }

    //endregion

    override fun getTheme(): Int {
        return R.style.ThemeOverlay_Material3_Dialog_Alert
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // apply system bar color
        dialog.window?.applyThemeBarColors()
        return dialog
    }


    //region: System Method

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = ChoiceButtonsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = this.binding ?: return

        // With isCancelable false, back press and cancel do not close the dialog, so the two
        // buttons are the way out.
        isCancelable = false
        // apply background color
        binding.root.apply {
            // The comparison is exact: "LIVE" gives backgroundColorDark at 0.7 opacity, while
            // "live" or any other value gives the opaque color as a ColorDrawable.
            if (args.dialogType == "LIVE") {
                val backgroundColor = getViewColorWithOpacity(R.color.backgroundColorDark, 0.7f)
                setBackgroundColor(backgroundColor)
            } else {
                val backgroundColor = getViewThemeColor(R.color.backgroundColorDark)
                background = ColorDrawable(backgroundColor)
            }
        }

        // All labels here are translated through the shared global context, not a per-fragment
        // one.
        val bindingContext = GlobalBindingContext
        binding.message.apply {
            text = bindingContext.translate("player.stillWatching.title")
            applyTextStyle(R.style.TextAppearance_App_Subtitle1)
            setTextColor(context.getThemeColor(R.color.mdRed900))
        }

        binding.button2.apply {
            text = bindingContext.translate("player.stillWatching.continueButton")
            setTextColor(context.getThemeColor(R.color.buttonTextColorPrimary))
            applyDesign(ButtonComponent.Design.PRIMARY)
            // Continue receives the initial focus.
            requestFocus()
            setOnClickListener {
                // The listener runs before dismiss().
                onContinueListener?.invoke()
                dismiss()
                Logger.info("User clicked on continue button")
            }
        }

        binding.button1.apply {
            text = bindingContext.translate("player.stillWatching.backButton")
            setTextColor(context.getThemeColor(R.color.buttonSecondaryTextColor))
            applyDesign(ButtonComponent.Design.SECONDARY)
            setOnClickListener {
                // Same order as continue: listener, then dismiss, then the log line.
                onBackListener?.invoke()
                dismiss()
                Logger.info("User clicked on back button")
            }
        }
    }

    //endregion

    companion object {
        /**
         * Packs dialogType into the arguments that navArgs reads; for example, create("LIVE") gets
         * the translucent background.
         */
        fun create(dialogType: String): OneStillWatchingDialogFragment {
            val fragment = OneStillWatchingDialogFragment()
            fragment.arguments = StillWatchingDialogArgs(dialogType).toBundle()
            return fragment
        }
    }
}
