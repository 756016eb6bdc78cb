/*
 * Renders each PersonalisationViewModel state into the ListStateBinding of a
 * PersonalisationDialogFragment, and is a function type so it can be passed in as a state
 * observer. LOADING shows only the spinner. LOADED fills in the label, description, buttons and a
 * grid of the selected component's values. SAVED dismisses the dialog, and ERROR or null shows a
 * generic error view. The LOADED path reads the component and the current selection from the
 * fragment's view model, and it waits for layout before setting the width or moving focus.
 */
package tv.accedo.one.app.personalisation

import adapter.ItemAdapter
import android.content.res.Configuration
import android.graphics.Typeface
import android.view.FocusFinder
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.marginEnd
import androidx.core.view.marginStart
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ListStateBinding
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.NavBar
import tv.accedo.one.core.model.personalisation.MultiSelectComponent
import app.util.dpToPxInt
import app.util.getDrawableSafe
import util.isSidebarLayout
import app.util.isTablet

internal class UiStateHandler(
	private val binding: ListStateBinding,
	private val fragment: PersonalisationDialogFragment,
) : (PersonalisationViewModel.State?) -> Unit {
	/**
	 * Takes a nullable state, so a missing value reaches the error branch.
	 */
	override fun invoke(state: PersonalisationViewModel.State?) {
		bindState(state)
	}

	private fun bindState(state: PersonalisationViewModel.State?) {
		when (state) {
			// Hides the list and any earlier error while the spinner shows; the buttons keep their
			// current visibility.
			PersonalisationViewModel.State.LOADING -> {
				val noResultView = binding.noResultView

				binding.recyclerView.isGone = true
				binding.spinner.isVisible = true
                noResultView.isVisible = false
			}
			PersonalisationViewModel.State.LOADED -> {
				// Falls back to a default-constructed MultiSelectComponent when none is selected,
				// so the rest of this branch still runs.
				val component =
					fragment.viewModel()
						.selectedComponent() ?: MultiSelectComponent()

				with(GlobalBindingContext.current) {
					val labelText = tr(component.label)

					// Sidebar layouts put the label in the subtitle and show the primary button;
					// other layouts put the label in the navigation bar.
					if (fragment.context.isSidebarLayout) {
						binding.subtitleText.text = labelText
						binding.primaryButton.isVisible = true
					} else {
						binding.navigationBar.setItem(
							NavBar.NavBarStyle.Item("TEXT", labelText),
							GlobalBindingContext.current,
						)

						// In SEQUENCE mode a skip entry is added to the navigation bar; it is
						// styled and wired up only when addItem returns an AppCompatTextView.
						if (fragment.uiMode == PersonalisationDialogFragment.UiMode.SEQUENCE) {
							binding.navigationBar
								.addItem(
									NavBar.NavBarStyle.Item(
										"TEXT",
										trOrElse(
											"button.skip",
										),
									),
									GlobalBindingContext.current,
								)?.let { view ->
									(view as? AppCompatTextView)?.also { textView ->
										with(textView) {
											val px =
												context.dpToPxInt(6)
											setTextSize(
												px.toFloat(),
											)

											typeface = Typeface.DEFAULT

											val padding =
												context.dpToPxInt(12)
											setPadding(padding, padding, padding, padding)
                                            // The fragment binds the view before the click
                                            // listener below is set, so that listener replaces any
                                            // click listener bindSkipButton attached.
                                            this@UiStateHandler.fragment.bindSkipButton(textView)

                                            textView.setOnClickListener(this@UiStateHandler::onSkipClicked)
										}
									}
								}
						}
					}

					binding.titleText.text = tr(component.description)

					// Enabled only when the view model already holds a selection; the adapter
					// callback can enable it later.
					binding.secondaryButton.apply {
						isVisible = true
						isEnabled = fragment.viewModel().selectedItems()
							.isNotEmpty()
					}

					val recyclerItems = component.values
					val itemCount = recyclerItems.size
					// Target column count is 6 on sidebar layouts; otherwise it is 5 or 4 on a
					// tablet in landscape or portrait, and 3 or 2 on a phone.
					val actualItemCount =
						if (!binding.recyclerView.context.isSidebarLayout) {
							val isLandscape =
								binding.recyclerView.resources.configuration.orientation ==
									Configuration.ORIENTATION_LANDSCAPE

							when (binding.recyclerView.context.isTablet) {
								true ->
									if (isLandscape) {
										5
									} else {
										4
									}

								false ->
									if (isLandscape) {
										3
									} else {
										2
									}
							}
						} else {
							6
						}

					// Clamped to the item count but kept at least 1, because GridLayoutManager
					// rejects a span below 1. For example, 4 columns with 2 items give 2, and 0
					// items give 1.
					val recyclerSpan = actualItemCount.coerceAtMost(itemCount).coerceAtLeast(1)
					binding.recyclerView.apply {
						// With fewer items than columns, shrink the list to the width of the filled columns
						if (ViewCompat.isLaidOut(this) &&
							!isLayoutRequested
						) {
							// Reads the parent's measured width, so it runs only after layout.
							// Example: parent 1000px, margins of 20px each, 4 columns and 2 items
							// give (960 / 4) * 2 = 480px; the integer division drops any leftover
							// pixels.
							layoutParams.width =
								if (itemCount < actualItemCount) {
									val parent = parent as ViewGroup
									val parentMeasureWidth = parent.measuredWidth
									val startMargin = marginStart
									val endMargin = marginEnd

									val fullWidth =
										parentMeasureWidth - startMargin - endMargin
									val updatedParentWidth = fullWidth / actualItemCount
									updatedParentWidth * itemCount
								} else {
									0
								}
						} else {
							// Until the list is laid out, a one-shot layout-change listener
							// removes itself and then applies the same width rule.
							addOnLayoutChangeListener(
								object : View.OnLayoutChangeListener {
									override fun onLayoutChange(
										view: View,
										left: Int,
										top: Int,
										right: Int,
										bottom: Int,
										oldLeft: Int,
										oldTop: Int,
										oldRight: Int,
										oldBottom: Int,
									) {
										view.removeOnLayoutChangeListener(this)
										layoutParams.width =
											if (itemCount < actualItemCount) {
												val parent = parent as ViewGroup
												val parentMeasureWidth = parent.measuredWidth
												val startMargin = marginStart
												val endMargin = marginEnd

												val fullWidth =
													parentMeasureWidth - startMargin - endMargin
												val updatedParentWidth = fullWidth / actualItemCount
												updatedParentWidth * itemCount
											} else {
												0
											}
									}
								},
							)
						}
					}

					// A new layout manager and adapter are built on every LOADED state and replace
					// any previous ones.
					binding.recyclerView.layoutManager =
						GridLayoutManager(
							binding.recyclerView.context,
							recyclerSpan,
							RecyclerView.VERTICAL,
							false,
						)
					// Seeded with the view model's selection as a set, so duplicate entries
					// collapse; the adapter's callback enables the secondary button.
					binding.recyclerView.adapter =
						ItemAdapter {
							binding.secondaryButton.isEnabled = true
						}.also {
							it.setItems(
								recyclerItems,
								fragment.viewModel().selectedItems().toSet(),
							)
						}

					binding.recyclerView.itemAnimator = null

					// After the next global layout, focus moves to the first focusable view found
					// downward inside the list. The listener then removes itself, so later layouts
					// do not move focus again.
					binding.recyclerView.viewTreeObserver.addOnGlobalLayoutListener(
						object : ViewTreeObserver.OnGlobalLayoutListener {
							override fun onGlobalLayout() {
								FocusFinder.getInstance()
									.findNextFocus(
										binding.recyclerView,
										null,
										View.FOCUS_DOWN,
									)?.also {
										it.requestFocus()
									}

								binding.recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(
									this,
								)
							}
						},
					)

					binding.recyclerView.isVisible = true
					binding.spinner.isGone = true
					binding.noResultView.isVisible = false
				}
			}
			// The dialog is dismissed and the views are left as they are.
			PersonalisationViewModel.State.SAVED -> {
				fragment.dismissDialog()
			}
			// Null is handled like ERROR, so a missing state shows the generic error.
			PersonalisationViewModel.State.ERROR,
			null,
			-> {
				binding.noResultView.apply {
					GlobalBindingContext.current.run {
						setTitle(trOrElse("error.generic.title"))
						setDescription(
							trOrElse(
								"error.generic.message",
							),
						)
						setIconDrawable(
							context.getDrawableSafe("generic_error"),
						)
					}
				}

				binding.noResultView.isVisible = true
				binding.recyclerView.isGone = true
				binding.spinner.isGone = true
                // Hidden here and made visible again only by a later LOADED state.
                binding.secondaryButton.isGone = true

				// On sidebar layouts the primary button stays reachable from the error screen.
				if (fragment.context.isSidebarLayout) {
					binding.primaryButton.isVisible = true
				}
			}
		}
	}

    /**
     * Target of the skip view's click listener; it ignores the clicked view and asks the fragment
     * to skip.
     */
    private fun onSkipClicked(view: View?) {
        fragment.skip()
    }
}
