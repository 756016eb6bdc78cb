/*
 * Binds a loaded page response to the page view and marks the fragment's page as ready. After
 * layout, it restores the scroll position and the navigation bar state.
 */
package tv.accedo.one.app.page

import app.util.addWatchProgress
import app.util.isTablet
import tv.accedo.one.core.model.components.NavBar
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.dynamicui.components.page.OnePageView

suspend fun showPageLambda(
    view: OnePageView,
    response: PageResponse,
    fragment: PageFragment,
    style: NavBar.NavBarStyle
) {
    view.setPage(
        response,
        oneViewFactory = fragment.viewFactory,
        actionListener = fragment.navigationListener
    )

    view.setBindingContext(fragment.bindingContext.addWatchProgress(fragment.userDataStore))

    // READY is set before the posted layout work runs.
    fragment.pageStatus.value = PageFragment.Companion.PageStatus.READY
    // Restore scroll position and nav bar state once the page has been laid out
    view.post {
        view.scrollY = fragment.scrollPosition
        if (view.context.isTablet) {
            fragment.refreshNavBar()
        }

        // When the content has no vertical scroll range, the given style is applied to the
        // navigation bar here.
        if (view.computeVerticalScrollRange() <= 0) {
            fragment.binding?.navigationBar?.applyStyle(style)
        }
    }
}
