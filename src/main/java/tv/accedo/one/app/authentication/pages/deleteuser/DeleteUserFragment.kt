/*
 * Confirmation dialog for deleting the user's account, shown with the loading overlay theme. It
 * reuses a progress dialog layout: the spinner starts hidden, two buttons are labelled for cancel
 * and delete, and delete asks DeleteUserAccountViewModel to remove the account. The view model's
 * state LiveData drives everything that follows. Loading shows the spinner, a failed precondition
 * or an error hides it and opens a child error dialog, and finished dismisses this dialog.
 */
package tv.accedo.one.app.authentication.pages.deleteuser

import dagger.hilt.android.AndroidEntryPoint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.user3.ConfigRepository
import dialogs.BaseDialogFragment
import app.extensions.showChildErrorDialog
import javax.inject.Inject
import ui.style.applyDesign
import tv.accedo.one.app.R
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import app.ui.binding.ProgressDialogBinding

@AndroidEntryPoint(BaseDialogFragment::class)
class DeleteUserFragment : Hilt_DeleteUserFragment() {
    /**
     * Valid only between onCreateView and onDestroyView; cleared afterwards so the dialog does not
     * hold the old views.
     */
    private var binding: ProgressDialogBinding? = null

    @Inject
    lateinit var configRepository: ConfigRepository

    /**
     * Scoped to this fragment, so a delete request in progress survives configuration changes but
     * not the dialog's removal.
     */
    private val viewModel: DeleteUserAccountViewModel by viewModels()

    override fun getThemeResId(): Int = R.style.Theme_OverlayLoading

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ProgressDialogBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun confirmDelete(view: View) {
        viewModel.deleteAccount()
    }

    private fun cancelDelete(view: View) {
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.let { viewBinding ->
            viewBinding.loadingSpinner.visibility = View.GONE
            viewBinding.messageView.text = GlobalBindingContext.translate("account.delete.confirmation.title")
            viewBinding.titleView.text = GlobalBindingContext.translate("account.delete.confirmation.message")

            viewBinding.secondButton.let { primaryButton ->
                primaryButton.text = GlobalBindingContext.translate("button.delete.account")
                primaryButton.applyDesign(ButtonComponent.Design.PRIMARY)
                primaryButton.setOnClickListener {
                    confirmDelete(it)
                }
            }

            viewBinding.firstButton.let { primaryButton ->
                primaryButton.text = GlobalBindingContext.translate("button.cancel")
                primaryButton.applyDesign(ButtonComponent.Design.SECONDARY)
                primaryButton.setOnClickListener {
                    cancelDelete(it)
                }
            }

            // Observed with viewLifecycleOwner so updates stop at onDestroyView, before the
            // captured viewBinding's views are discarded.
            viewModel.state.observe(viewLifecycleOwner) { state ->
                when (state) {
                    DeleteUserAccountViewModel.State.LOADING -> viewBinding.loadingSpinner.visibility = View.VISIBLE
                    DeleteUserAccountViewModel.State.PRECONDITIONS_FAILED -> {
                        viewBinding.loadingSpinner.visibility = View.GONE
                        // A failed precondition shows a message about subscriptions, while a
                        // general error uses the dialog's default message.
                        showChildErrorDialog(
                            messageKey = "error.account.delete.subscription.message"
                        )
                    }

                    DeleteUserAccountViewModel.State.ERROR -> {
                        viewBinding.loadingSpinner.visibility = View.GONE
                        showChildErrorDialog()
                    }

                    // Any other state value only hides the spinner.
                    DeleteUserAccountViewModel.State.FINISHED -> dismiss()
                    else -> viewBinding.loadingSpinner.visibility = View.GONE
                }
            }
        }
    }
}
