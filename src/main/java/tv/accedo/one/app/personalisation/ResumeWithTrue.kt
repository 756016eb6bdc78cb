/*
 * A fragment callback that resumes the suspended coroutine with true and ignores the fragment it
 * is given.
 */
package tv.accedo.one.app.personalisation

import androidx.fragment.app.Fragment as m_2
import kotlin.coroutines.Continuation

class ResumeWithTrue(
    val continuation: Continuation<Boolean>,
) : (m_2) -> Unit {

    override fun invoke(receiver: m_2) {
        continuation.resumeWith(Result.success(true))
    }
}
