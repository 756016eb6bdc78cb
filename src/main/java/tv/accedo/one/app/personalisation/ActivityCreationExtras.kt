/*
 * Yields creation extras for an activity-scoped ViewModel: the producer's non-null result if there
 * is one, otherwise the host activity's default extras.
 */
package tv.accedo.one.app.personalisation

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtras(
    val extrasProducer: (() -> CreationExtras?)?,
    val fragment: Fragment,
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        val creationExtras = extrasProducer?.invoke()
        if (creationExtras != null) {
            return creationExtras
        }
        // Throws IllegalStateException if the fragment is not attached to an activity.
        val defaultViewModelCreationExtras = fragment.requireActivity().defaultViewModelCreationExtras
        return defaultViewModelCreationExtras
    }
}
