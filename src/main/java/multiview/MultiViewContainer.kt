/*
 * Shows a vertical layout with a tab bar above a single content view, builds one tab per item of a
 * fetched feed, and shows the view for the selected tab. activate() marks a load as pending and
 * calls loadFeed(), which fetches on the IO dispatcher and then calls populateTabs() on Main with
 * the response items. Selecting a tab runs selectTab(), which reuses or creates a view for that
 * position and binds it to a container dictionary whose feed comes from the selected item. While
 * feedItems is still null, a later binding context or the window becoming visible starts loading
 * again. The selected tab position survives instance-state save and restore.
 */
package multiview

import com.google.android.material.tabs.TabLayout
import timber.log.Timber
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import app.api.ApiResult
import app.binding.DictionaryException
import app.binding.createDictionary
import app.user3.ContentRepository
import app.util.afterMeasured
import app.util.dpToPxInt
import app.util.resolveKeyPath
import app.util.stringToColor
import dynamicui.components.VisibilityDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.components.complex.ContainerComponent
import tv.accedo.one.core.model.components.data.MultiViewComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.config.OneConfig
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.dynamicui.components.containers.multiview.OneTabLayout
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import ui.style.findGroupBelowPage
import ui.style.findLifecycleOwner
import viewfactory.ViewFactory
import viewfactory.ViewFactory.BindableView
import viewfactory.ViewTags

class MultiViewContainer(
  context: Context,
  private val config: OneConfig,
  private val component: MultiViewComponent,
  private val emptyFeedTemplate: ContainerTemplate?,
  private val contentRepository: ContentRepository,
  private val viewFactory: ViewFactory,
  private val actionListener: ViewFactory.ActionListener,
  private val pageProperties: Map<String, Any>,
  private val containerProperties: Map<String, Any>,
  private val itemTemplateProperties: Map<String, Any>
) : LinearLayoutCompat(context), BindableView {

  private var selectedView: View? = null
  /**
   * Restored from saved state and read by populateTabs; only a value above 0 causes an explicit
   * tab selection there.
   */
  private var selectedTabPosition: Int = 0
  private var feedItems: List<ContentItem>? = null
  /**
   * Set only by activate(). Together with a null feedItems, it lets setBindingContext and
   * onWindowVisibilityChanged retry loading.
   */
  private var loadPending: Boolean = false
  private var bindingContext: BindingContext = GlobalBindingContext.current
  /**
   * Content views keyed by tab position. A cached view is shown again without being rebound.
   */
  private val viewCache: SparseArray<View> = SparseArray()
  private val bindingHelper = VisibilityDelegate(this, component)
  /**
   * Kept in the same order as the tabs, so a tab position indexes the item whose feed that tab
   * shows.
   */
  private val items = ArrayList<ContentItem>()
  private val tabLayout: OneTabLayout = OneTabLayout(context)

  init {

    // derive the view id from the component id
    id = component.id.stringToColor();

    // create layout params
    val layoutParams = ViewFactoryUtils.createLayoutParams(context, component.relativeSizes, component.margins, component.weight)

    // set layout params
    this.layoutParams = layoutParams

    // set vertical layout
    orientation = LinearLayoutCompat.VERTICAL

    // set paddings
    setPadding(
      context.dpToPxInt(ViewFactoryUtils.resolvePadding(context, component.paddings.left, 0)),
      context.dpToPxInt(ViewFactoryUtils.resolvePadding(context, component.paddings.top, 0)),
      context.dpToPxInt(ViewFactoryUtils.resolvePadding(context, component.paddings.right, 0)),
      context.dpToPxInt(ViewFactoryUtils.resolvePadding(context, component.paddings.bottom, 0))
    )

    // The tab bar is added first, so it stays above the content view that selectTab adds later.
    tabLayout.tag = component.id
    tabLayout.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
    tabLayout.tabGravity = TabLayout.GRAVITY_START
    addView(tabLayout)
  }

  fun populateTabs(bindingContext: BindingContext, multiFeed: List<ContentItem>) {

    // Clearing first keeps repeated loads from stacking tabs, listeners or items.
    clearTabs()

    items.addAll(multiFeed)

    // Build tab bar
    tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      // Registered before the tabs are added, so any selection made while tabs are added also
      // reaches selectTab.
      override fun onTabSelected(tab: TabLayout.Tab) {
        // When the container is detached, showing the tab waits until after measurement.
        if (parent == null || !isAttachedToWindow) {
          afterMeasured { selectTab(bindingContext, tab.position) }
        } else {
          selectTab(bindingContext, tab.position)
        }
      }

      override fun onTabUnselected(tab: TabLayout.Tab) = Unit
      override fun onTabReselected(tab: TabLayout.Tab) = Unit
    })

    // Each tab title comes from component.viewTitle, evaluated against that tab's item.
    for (item in multiFeed) {
      tabLayout.addTab(bindingContext.withElement(item).evaluate(
        component.viewTitle,
        component.viewTitle
      ))
    }

    // With no restored position, the tab is picked by season. For example, seasons [1, 2, 3] and
    // params.season 2 give index 1. A first-item match gives 0, and no match leaves -1.
    val params = bindingContext.variables["itemSearchParams"] as? ItemSearchParams
    var tabIndex = selectedTabPosition
    if (tabIndex <= 0 && params != null && params.season > 0) {
      for ((index, item) in multiFeed.withIndex()) {
        if (item.seasonNumber == params.season) {
          tabIndex = index
          break
        } else {
          tabIndex = -1
        }
      }
    }

    // The cache is cleared so the chosen tab gets a freshly built and bound view.
    if (tabIndex > 0) {
      viewCache.clear()
      tabLayout.getTabAt(tabIndex)?.select()
    }
  }

  fun clearTabs() {
    selectedView?.let { removeView(it) }
    selectedView = null
    viewCache.clear()
    tabLayout.clearOnTabSelectedListeners()
    tabLayout.removeAllTabs()
    items.clear()
  }

  /**
   * The feed id is the result of tr on "{{container.feed}}", passed through tr once more. Only
   * this synchronous lookup is covered by the catch, not the coroutine.
   */
  fun loadFeed() {
    try {
      val feedId = bindingContext.tr(bindingContext.tr("{{container.feed}}"))
      // Without a lifecycle owner nothing is fetched. A non-success result leaves feedItems null,
      // so loading can be retried.
      this.findLifecycleOwner()?.launch(Dispatchers.Main) {
        val result = withContext(Dispatchers.IO) {
          contentRepository.fetchFeed(feedId)
        }
        if (result is ApiResult.Success) {
          val response = result.data
          feedItems = response.data
          // Adds a "feed" dictionary holding collection and pageInfo, then builds tabs from the
          // fetched items.
          bindingContext = bindingContext.withElement(createDictionary("feed", mapOf(
            "collection" to response.collection,
            "pageInfo" to response.pageInfo
          )))
          populateTabs(bindingContext, response.data)
        }
      }
    } catch (e: DictionaryException) {
      Timber.e(e, "Lookup for container.feed from bindingContext failed!")
    }
  }

  fun selectTab(bindingContext: BindingContext, position: Int) {

    // Checked before the lookup: a new view goes on to binding below, while a cached one returns
    // early with its earlier binding.
    val hasCachedView = viewCache.indexOfKey(position) >= 0

    val view = viewCache[position] ?: viewFactory
      .createView(context, component.component, emptyFeedTemplate, actionListener, pageProperties, containerProperties, itemTemplateProperties)
      .also { viewCache.put(position, it) }

    // Remove previously selected view
    selectedView?.let { view ->
      removeViewInLayout(view)
      selectedView = null
    }

    // Show the selected view
    selectedView = view
    // Margin params taken from the view's own layout params are carried over when the view is
    // added.
    addView(view, LayoutParams(view.layoutParams as? ViewGroup.MarginLayoutParams))

    if (hasCachedView) {
      return
    }

    this.findLifecycleOwner()?.launch(Dispatchers.Main) {
      try {
        // Resolves component.feed against the selected item; this is the feed the content view
        // will load.
        val feedPath = bindingContext.withElement(items[position]).tr(component.feed)
        val containerPath = if ("container".contains("{{")) bindingContext.tr("container") else "container"

        @Suppress("UNCHECKED_CAST")
        val container = bindingContext.variables.resolveKeyPath(containerPath.split(".")) as? Map<String, Any?>
          ?: throw DictionaryException("KeyPath lookup for path 'container' has failed.")

        // The original container map is copied, and only its feed entry is replaced.
        val containerMap = container.toMutableMap()
        containerMap["feed"] = feedPath

        (this@MultiViewContainer.findGroupBelowPage()?.getTag(ViewTags.containerComponent) as? ContainerComponent)?.also { containerComponent ->
          this@MultiViewContainer.findGroupBelowPage()?.setTag(ViewTags.containerComponent, containerComponent.copy(data = ContainerComponent.Data(feedPath)))
        }

        // The view gets the new context before unbind and activate, so activation runs with the
        // selected feed.
        val newContext = bindingContext.withElement(createDictionary("container", containerMap))
        (view as? BindableView)?.apply {
          setBindingContext(newContext)
          unbind()
          activate()
        }
      } catch (e: DictionaryException) {
        Timber.w("bindTo for OneMultiView failed - couldn't find parent container Bindable")
      }
    }
  }

  override fun unbind() {
    bindingHelper.unbind()
    (selectedView as? BindableView)?.unbind()
  }

  /**
   * Passes the context to the visibility delegate and the shown view.
   */
  override suspend fun setBindingContext(bindingContext: BindingContext) {
    this.bindingContext = bindingContext
    bindingHelper.setBindingContext(bindingContext)
    (selectedView as? BindableView)?.setBindingContext(bindingContext)
    // A load requested by activate that has not yet produced items is started again with this new
    // context.
    if (loadPending && feedItems == null) {
      activate()
    }
  }

  override fun onRestoreInstanceState(state: Parcelable?) {
    var superState = state
    // Only a Bundle written by onSaveInstanceState carries the position. Any other state is handed
    // to the superclass unchanged.
    if (state is Bundle) {
      selectedTabPosition = state.getInt("selectedTabPosition", 0)
      superState = state.getParcelable("superState")
    }
    super.onRestoreInstanceState(superState)
  }

  override fun onSaveInstanceState(): Parcelable? {
    return Bundle().apply {
      // Stores the tab bar's current selection instead of selectedTabPosition, so a selection made
      // by the user is kept.
      putInt("selectedTabPosition", tabLayout.selectedTabPosition)
      putParcelable("superState", super.onSaveInstanceState())
    }
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    // Retries a requested load once the window is visible again and no items have arrived yet.
    if (visibility == View.VISIBLE && feedItems == null && loadPending) {
      loadFeed()
    }
  }

  override fun activate() {
    super.activate()
    loadPending = true
    loadFeed()
  }
}
