/*
 * Shows a content item's download state on a button and lets the user act on it. setBindingContext
 * looks up the item id, asks the download manager for that item's LiveData and hides the button
 * when there is no manager or no data. The view observes that LiveData only while attached to a
 * lifecycle owner, and drops the observer on rebinding and on window detach. Each update redraws
 * the icon and label and rebuilds the click handler around the latest download.
 */
package components

import android.content.Context
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import app.ui.aspect.OneButtonView
import dynamicui.components.DownloadActionDelegate
import theme.ThemeColors
import viewfactory.ViewFactory
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.components.basic.DownloadButtonComponent
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState
import app.user2.UserDataStore
import app.util.resolveKeyPath

/**
 * Button that shows the download state of the bound content item and starts, renews or
 * restarts its download when clicked. It observes the item's download while attached to a
 * lifecycle owner.
 */
class OneDownloadButtonView(
	context: Context,
	private val downloadButtonComponent: DownloadButtonComponent,
	actionListener: ViewFactory.ActionListener?,
	private val analytics: OneAnalytics,
	userDataStore: UserDataStore,
	private val downloadManager: DownloadManager?,
) : OneButtonView(context, downloadButtonComponent, actionListener), Observer<DownloadManager.OneDownload?> {

	/**
	 * Stays null when item.id is missing, is not a String, or the manager is absent.
	 */
	private var downloadData: LiveData<DownloadManager.OneDownload?>? = null

	/**
	 * The icon colour follows the component's design, with one theme colour for each of the three
	 * designs.
	 */
	private val iconHelper = DownloadActionDelegate(
		context,
		downloadManager,
		userDataStore,
		actionListener,
		isDownloadsPage = false,
		iconColorRes = when (downloadButtonComponent.design) {
			ButtonComponent.Design.PRIMARY -> ThemeColors.primary
			ButtonComponent.Design.SECONDARY -> ThemeColors.secondary
			ButtonComponent.Design.PROMO -> ThemeColors.promo
		}
	)

	init {
		iconSize = buttonIconHeight
	}

	override fun detach() {
		super.detach()
		// Repeats the hiding check from setBindingContext.
		if (downloadManager == null || downloadData == null) setVisibility(View.GONE)
	}

	override fun isIconOnly() = downloadButtonComponent.style == DownloadButtonComponent.Style.ICON

	companion object {
		private fun onDownloadClick(download: DownloadManager.OneDownload?, buttonView: OneDownloadButtonView, contentItem: ContentItem, view: View) {
			// Tracks only clicks that start, renew or restart a download (no download, EXPIRED or
			// FAILED). A click on a PAUSED download reaches the delegate without an event.
			if (listOf(null, DownloadManager.DownloadState.EXPIRED, DownloadManager.DownloadState.FAILED).contains(download?.state))
				buttonView.analytics.track("action.downloadsAdd", buttonView.bindingContext)

			buttonView.iconHelper.onActionClick(contentItem, download)
		}
	}

	override suspend fun setBindingContext(bindingContext: BindingContext) {
		super.setBindingContext(bindingContext)

		// Without this, rebinding to another item would keep the view observing the previous
		// item's download.
		downloadData?.removeObserver(this)

		// The key is only resolved against the context when it is a template
		val key = "item.id"
		// Here the key holds no "{{", so it is split into ["item", "id"] and looked up directly.
		val itemKey = if (key.contains("{{")) bindingContext.resolve(key) else key
		downloadData =
			(bindingContext.variables.resolveKeyPath(itemKey.split(".")) as? String)?.let {
				downloadManager?.getDownload(it)
			}
		if (downloadManager == null || downloadData == null) setVisibility(View.GONE)

		// Before attachment there is no lifecycle owner, so this returns and onAttachedToWindow
		// registers the observer later.
		downloadData?.observe(findViewTreeLifecycleOwner() ?: return, this)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		downloadData?.observe(findViewTreeLifecycleOwner() ?: return, this)
	}

	override fun onDetachedFromWindow() {
		downloadData?.removeObserver(this)
		super.onDetachedFromWindow()
	}

	override fun onChanged(oneDownload: DownloadManager.OneDownload?) {
		icon = iconHelper.getStateIcon(oneDownload)
		iconTint = buttonComponentIconTint
		// In ICON_AND_TEXT style the state picks a translation key, so EXPIRED shows the
		// translation of "button.renewDownload".
		text = when (downloadButtonComponent.style) {
			DownloadButtonComponent.Style.ICON -> null
			DownloadButtonComponent.Style.ICON_AND_TEXT -> when (oneDownload?.state) {
				null -> "button.download"
				DownloadState.QUEUED -> "downloads.state.queued"
				DownloadState.INITIALIZING -> "downloads.state.initializing"
				DownloadState.DOWNLOADING -> "downloads.state.downloading"
				DownloadState.PAUSED -> "downloads.state.paused"
				DownloadState.DOWNLOADED -> "downloads.state.downloaded"
				DownloadState.EXPIRED -> "button.renewDownload"
				DownloadState.FAILED -> "button.restartDownload"
			}.let(GlobalBindingContext::translate)
		}

		// Without a ContentItem bound, the click listener from earlier calls, if any, is kept.
		val contentItem = bindingContext.variables["item"] as? ContentItem ?: return

		// A new listener is set on each update so the click acts on the newest download state.
		setOnClickListener {
			onDownloadClick(oneDownload, this, contentItem, it)
		}
	}

}
