package app.cast

import tv.accedo.one.app.R
import timber.log.Timber

import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.mediarouter.app.MediaRouteButton
import app.extensions.isSplashShown
import app.util.getThemeColor
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.IntroductoryOverlay
import androidx.core.view.ViewCompat
import androidx.core.view.MenuProvider
import tv.accedo.one.app.cast.CastViewModel
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext

/**
 * Menu provider that adds the cast button to the toolbar, rebuilds the menu on session changes and
 * shows the intro overlay.
 */
class CastMenuController(
    private val activity: ComponentActivity,
    private val castViewModel: CastViewModel,
) : MenuProvider {

    private var mediaRouteButton: MediaRouteButton? = null
    private var castMenuItem: MenuItem? = null
    private var castOverlay: IntroductoryOverlay? = null

    /**
     * Handles menu creation to set up the Cast button if available.
     * Automatically registers the button when Cast is enabled.
     */
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // When cast is disabled, nothing is inflated, so castMenuItem stays null and the overlay
        // cannot anchor to it.
        if (!castViewModel.isCastEnabled()) {
            Timber.i("Cast is not enabled, skipping the media route menu item setup.")
            return
        }

        menuInflater.inflate(R.menu.menu_cast, menu)
        val mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(castViewModel.application, menu, R.id.media_route_menu_item)
        val actionView = mediaRouteMenuItem.actionView
        if (actionView != null) {
            // The parent and its Toolbar layout params only exist once attached, so otherwise the
            // layout is deferred to an attach listener.
            if (ViewCompat.isAttachedToWindow(actionView)) {
                (actionView.parent as? View)?.let { parentView ->
                    (parentView.layoutParams as? Toolbar.LayoutParams)?.let { params ->
                        params.gravity = Gravity.CENTER_VERTICAL or Gravity.END
                        // Reassigning layoutParams makes the new gravity take effect.
                        parentView.layoutParams = params
                        (actionView as? MediaRouteButton)?.setRemoteIndicatorTint(activity.getThemeColor(R.color.scrim))
                    }
                }
            } else {
                actionView.addOnAttachStateChangeListener(ToolbarAttachListener(actionView, this))
            }
        }
        castMenuItem = mediaRouteMenuItem
        // This must run after castMenuItem is set, because showCastOverlay anchors on it.
        if (castViewModel.canShowCastOverlay()) {
            showCastOverlay()
        }
    }

    /**
     * Applies the toolbar layout and tint once the action view is attached.
     */
    internal class ToolbarAttachListener(
        private val anchor: View,
        private val controller: CastMenuController
    ) : View.OnAttachStateChangeListener {

        override fun onViewAttachedToWindow(v: View) {
            // One-shot listener, so a later re-attach does not apply the layout again.
            anchor.removeOnAttachStateChangeListener(this)
            (v.parent as? View)?.let { parentView ->
                (parentView.layoutParams as? Toolbar.LayoutParams)?.let { params ->
                    params.gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    parentView.layoutParams = params
                    (v as? MediaRouteButton)
                        ?.setRemoteIndicatorTint(controller.activity.getThemeColor(R.color.scrim))
                }
            }
        }

        override fun onViewDetachedFromWindow(v: View) {}
    }

    /**
     * Returns false, leaving item selections to other handlers.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return false
    }

    private val sessionListener = object : CastSessionListener {
        // Invalidating the menu makes c run again, so the cast item reflects the session.
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            activity.invalidateOptionsMenu()
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            activity.invalidateOptionsMenu()
        }
    }


    /**
     * Lifecycle callback to manage Cast session listeners.
     * Registers on ON_START, unregisters on ON_STOP.
     */
    private val lifecycleObserver = androidx.lifecycle.LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                // The session listener is only active while started; a null session manager skips
                // registration.
                castViewModel.sessionManager()?.addSessionManagerListener(sessionListener, CastSession::class.java)
            }
            Lifecycle.Event.ON_STOP -> {
                castViewModel.sessionManager()?.removeSessionManagerListener(sessionListener, CastSession::class.java)
            }
            else -> {}
        }
    }

    /**
     * Removes listeners and callbacks to prevent memory leaks.
     */
    fun unregisterListeners() {
        activity.lifecycle.removeObserver(lifecycleObserver)
        activity.removeMenuProvider(this)
    }

    /**
     * Registers the media route button with the system.
     * Applies optional tint for custom UI theming.
     */
    fun setMediaRouteButton(button: MediaRouteButton) {
        mediaRouteButton = button
        CastButtonFactory.setUpMediaRouteButton(activity, button)
        mediaRouteButton?.setRemoteIndicatorTint(activity.getThemeColor(R.color.theme_inverse_surface))
    }

    fun registerListeners() {
        // Unregistering first keeps repeated calls from adding the provider and observer twice.
        unregisterListeners()
        activity.addMenuProvider(this)
        activity.lifecycle.addObserver(lifecycleObserver)
    }

    /** Hides the cast button (where the navigation is hidden too). */
    fun hide() {
        castMenuItem?.isVisible = false
        mediaRouteButton?.visibility = View.GONE
    }

    /** Shows the cast button again after [hide]. */
    fun show() {
        castMenuItem?.isVisible = true
        mediaRouteButton?.visibility = View.VISIBLE
    }

    fun showCastOverlay() {
        // Don't show the overlay if splash screen is active
        if (activity.isSplashShown()) return
        if (!castViewModel.isCastEnabled()) return
        if (!castViewModel.shouldShowIntroOverlay()) return
        // Don't show the overlay again if it is already shown.
        if (castOverlay != null) return

        // Display the overlay to introduce the user regarding the cast button.
        val menuItem = castMenuItem
        val button = mediaRouteButton

        // The menu item is preferred over the standalone button. If neither is visible, nothing is
        // shown and castOverlay stays null, so a later call can retry.
        val overlayBuilder = when {
            menuItem != null && menuItem.isVisible ->
                IntroductoryOverlay.Builder(activity, menuItem)

            button != null && button.visibility == View.VISIBLE ->
                IntroductoryOverlay.Builder(activity, button)

            else -> return
        }

        val overlay = overlayBuilder
            .setTitleText(GlobalBindingContext.translate("cast.message.overlay"))
            .setOverlayColor(R.color.cast_overlay_background)
            .setSingleTime()
            .build()

        overlay.show()
        overlay.applyOverlayTheme()
        // castOverlay is never cleared here, so each controller shows the overlay at most once.
        castOverlay = overlay
    }
}
