package tv.accedo.one.app.personalisation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import adapter.ItemAdapter
import app.ui.binding.ListStateBinding
import dialogs.BaseDialogFragment
import tv.accedo.one.core.databinding.GlobalBindingContext

/**
 * Asks the user for content preferences: the component the server offers, with the user's current
 * choice checked; saving stores the new choice. In SEQUENCE mode (after registration or login) it
 * can be skipped.
 */
class PersonalisationDialogFragment : BaseDialogFragment() {

    enum class UiMode {
        STANDALONE,
        SEQUENCE,
    }

    /** Shared with the More list, which shows the saved choice. */
    private val model: PersonalisationViewModel by activityViewModels()

    private var binding: ListStateBinding? = null

    val uiMode: UiMode
        get() = PersonalisationDialogFragmentArgs.fromBundle(arguments ?: Bundle()).mode

    fun viewModel(): PersonalisationViewModel = model

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListStateBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding ?: return
        binding.secondaryButton.text = GlobalBindingContext.current.trOrElse("button.save", "Save")
        binding.secondaryButton.setOnClickListener {
            (binding.recyclerView.adapter as? ItemAdapter)?.let { model.save(it.selectedItems()) }
        }
        binding.primaryButton.text = GlobalBindingContext.current.trOrElse("button.close", "Close")
        binding.primaryButton.setOnClickListener { skip() }
        val stateHandler = UiStateHandler(binding, this)
        model.state.observe(viewLifecycleOwner) { stateHandler(it) }
        model.load()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    fun dismissDialog() = dismissAllowingStateLoss()

    /** The skip item of the navigation bar (SEQUENCE mode), reachable by focus like the buttons. */
    fun bindSkipButton(view: TextView) {
        view.isFocusable = true
        view.contentDescription = view.text
    }

    /** Closes without saving. */
    fun skip() = dismissDialog()

    companion object {
        private const val TAG = "PersonalisationDialogFragment"

        fun newInstance(uiMode: UiMode) = PersonalisationDialogFragment().apply {
            arguments = PersonalisationDialogFragmentArgs(uiMode).toBundle()
        }

        fun showPersonalisationDialog(fragmentManager: FragmentManager, uiMode: UiMode) =
            newInstance(uiMode).show(fragmentManager, TAG)
    }
}
