package app.extensions

import androidx.fragment.app.FragmentActivity
import app.user3.ConfigRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import tv.accedo.one.app.dialogs.OneDialogFragment
import tv.accedo.one.core.databinding.GlobalBindingContext

/** The config the error dialogs read (which of their login/subscribe buttons apply). */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ErrorDialogEntryPoint {
    fun configRepository(): ConfigRepository
}

/**
 * Shows an error dialog with an illustration and one dismiss button; keys are translated here.
 * The [tag] lets the host pick what dismissing it does.
 */
fun FragmentActivity.showErrorDialog(
    titleKey: String = "error.generic.title",
    descriptionKey: String,
    positiveOption: String = "button.dismiss",
    image: String = "generic_error",
    tag: String? = null,
) {
    // The dialog is skipped when the activity is already destroyed.
    if (isDestroyed) return
    OneDialogFragment.newInstance(
        title = GlobalBindingContext.translate(titleKey),
        message = GlobalBindingContext.translate(descriptionKey),
        actionPositive = OneDialogFragment.Action(GlobalBindingContext.translate(positiveOption)),
        iconName = image,
    ).apply {
        configRepository = EntryPointAccessors.fromApplication(applicationContext, ErrorDialogEntryPoint::class.java).configRepository()
    }.show(supportFragmentManager, tag)
}
