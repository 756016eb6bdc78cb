/*
 * Returns the host activity's ViewModelStore, so ViewModels kept in it outlive the fragment;
 * requireActivity throws if the fragment is detached.
 */
package tv.accedo.one.app.personalisation

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class RequireActivityViewModelStore(
    val fragment: Fragment,
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        val viewModelStore = fragment.requireActivity().viewModelStore
        return viewModelStore
    }
}
