/*
 * Shows a spinner with a translated "fetching purchases" message, starts the restore through the
 * view model and turns each reported state into a result dialog. The view binding exists only
 * between onCreateView and onDestroyView. The state observer is tied to the view lifecycle, so it
 * stops with the view. Every branch hides the spinner and, when its dialog is dismissed, calls
 * onRestoreFinished to leave the screen.
 */
package tv.accedo.one.app.iap.restore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import base.BaseThemedFragment
import dagger.hilt.android.AndroidEntryPoint
import app.extensions.dialogConfigRepository
import app.user3.ConfigRepository
import app.ui.binding.LoadingStateBinding
import app.extensions.showChildErrorDialog as showDialog
import tv.accedo.one.app.R
import tv.accedo.one.core.databinding.GlobalBindingContext
import app.util.getViewThemeColor

@AndroidEntryPoint(BaseThemedFragment::class)
class RestorePurchaseFragment : Hilt_RestorePurchaseFragment() {
    /**
     * Non-null only while the fragment's view exists. It is set during inflation and cleared again
     * in onDestroyView.
     */
    var binding: LoadingStateBinding? = null

    private val viewModel by viewModels<RestorePurchaseViewModel>()
    var dialogBinding: ConfigRepository? = null

    override val themeResId: Int
        get() = R.style.IapTheme

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false for attachToParent lets the fragment manager add the returned root to the
        // container itself.
        return LoadingStateBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so the released view hierarchy is no longer held by the fragment.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The local copy lets the null check smart-cast, and it is the value the observer lambda
        // captures for this view instance.
        val binding = binding
        if (binding != null) {
            binding.textView.text = GlobalBindingContext.translate(
                "iap.restorePurchase.fecthingPurchase.title"
            )
            // The colour is looked up through the text view, so it follows the theme applied to
            // that view.
            binding.textView.setTextColor(binding.textView.getViewThemeColor(R.color.iapGradientMiddleColor))
            // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
            // captured binding is not touched afterwards.
            viewModel.state.observe(viewLifecycleOwner) { state ->
                when (state) {
                    RestorePurchaseViewModel.State.LOADING -> {
                        binding.spinner.visibility = View.VISIBLE
                    }

                    RestorePurchaseViewModel.State.SUCCESS ->
                        {
                            binding.spinner.visibility = View.GONE
                            // Success is the only case built with OneDialogFragment directly. It
                            // is shown on the activity's fragment manager under this fragment's
                            // tag.
                            tv.accedo.one.app.dialogs.OneDialogFragment.newInstance(
                                title = GlobalBindingContext.translate(
                                    "iap.restorePurchase.success.title"
                                ),
                                message = GlobalBindingContext.translate(
                                    "iap.restorePurchase.success.message"
                                ),
                                actionPositive = tv.accedo.one.app.dialogs.OneDialogFragment.Action(
                                    GlobalBindingContext.translate(
                                        "button.ok"
                                    ),
                                    "dismiss"
                                ),
                                iconName = "checkmark",
                            ).apply {
                                // The dialog gets its config repository from the fragment's
                                // context before it is shown.
                                configRepository = this@RestorePurchaseFragment.requireContext().dialogConfigRepository()
                                setDismissListener {
                                    onRestoreFinished()
                                }
                            }.show(requireActivity().supportFragmentManager, tag)
                        }

                    RestorePurchaseViewModel.State.PURCHASE_FETCHING_ERROR ->
                        {
                            binding.spinner.visibility = View.GONE
                            // The title and message are passed as translation keys to the child
                            // error dialog helper.
                            showDialog(
                                "iap.restorePurchase.iapPlatformError.title",
                                "iap.restorePurchase.iapPlatformError.message",
                                onDismiss = {
                                    onRestoreFinished()
                                }
                            )
                        }

                    RestorePurchaseViewModel.State.NO_PURCHASES_FOUND_ERROR ->
                        {
                            binding.spinner.visibility = View.GONE
                            showDialog(
                                "iap.restorePurchase.noPurchaseFound.title",
                                "iap.restorePurchase.noPurchaseFound.message",
                                onDismiss = {
                                    onRestoreFinished()
                                }
                            )
                        }

                    RestorePurchaseViewModel.State.API_ERROR ->
                        {
                            binding.spinner.visibility = View.GONE
                            showDialog(
                                "iap.restorePurchase.apiError.title",
                                "iap.restorePurchase.apiError.message",
                                onDismiss = {
                                    onRestoreFinished()
                                }
                            )
                        }

                    else -> {
                        // Any state not matched above gets the helper's default dialog, with only
                        // the dismiss callback supplied.
                        binding.spinner.visibility = View.GONE
                        showDialog(
                            onDismiss = {
                                onRestoreFinished()
                            }
                        )
                    }
                }
            }
        }
        // This runs on every view creation, even when binding is null, so recreating the view
        // starts another load.
        viewModel.load()
    }

    // Leaves the restore screen once the result dialog is dismissed.
    private fun onRestoreFinished() {
        closeScreen()
    }
}
