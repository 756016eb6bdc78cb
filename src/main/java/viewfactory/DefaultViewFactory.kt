/*
 * Builds the Android view for each page component by matching its runtime type, and passes each
 * view the repositories, user data, analytics or download manager it needs. Group, stack, slider,
 * grid and multi-view views receive the factory itself, so they can create their own child views
 * the same way. Item templates always become OneItemTemplateView. The Hilt module binds
 * ViewFactory to this class in the singleton component.
 */
package viewfactory

import android.content.Context
import android.view.View
import app.imageview.ImageContainer
import app.ui.aspect.ComponentTextView
import app.ui.aspect.GroupView
import app.ui.aspect.IconView
import app.ui.aspect.OneButtonView
import app.ui.aspect.OneItemTemplateView
import app.ui.aspect.OneProgressBarView
import app.ui.aspect.PlaceholderView
import app.ui.aspect.StackView
import app.user2.UserDataStore
import app.user3.ConfigRepository
import app.user3.ContentRepository
import components.OneDownloadButtonView
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import gridview.OneGridView
import javax.inject.Inject
import javax.inject.Provider
import multiview.MultiViewContainer
import tv.accedo.one.app.customview.LoadingSpinner
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.components.basic.DownloadButtonComponent
import tv.accedo.one.core.model.components.basic.IconComponent
import tv.accedo.one.core.model.components.basic.ImageComponent
import tv.accedo.one.core.model.components.basic.ProgressBarComponent
import tv.accedo.one.core.model.components.basic.TextComponent
import tv.accedo.one.core.model.components.complex.ContainerComponent
import tv.accedo.one.core.model.components.data.GridComponent
import tv.accedo.one.core.model.components.data.MultiViewComponent
import tv.accedo.one.core.model.components.data.SliderComponent
import tv.accedo.one.core.model.components.layout.GroupComponent
import tv.accedo.one.core.model.components.layout.StackComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.components.template.ItemTemplateRule
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import ui.slider.OneSliderView

/**
 * The app's [ViewFactory]: one view class per component type. A component type without a view
 * becomes a [PlaceholderView].
 */
@Suppress("UNCHECKED_CAST")
class DefaultViewFactory @Inject constructor(
    private val configRepository: ConfigRepository,
    private val contentRepository: ContentRepository,
    private val userDataStore: UserDataStore,
    private val analytics: OneAnalytics,
    private val downloadManager: Provider<DownloadManager>,
) : ViewFactory() {

    /**
     * The first matching branch wins, which is why the download button is tested before the plain
     * button. The download manager comes through a Provider, so it is fetched only when a download
     * button is built. Slider and grid read the S3 config at creation time, while multi-view reads
     * the full config. The stack, slider and multi-view views take maps typed without nulls, hence
     * the casts under the class-level suppression. The maps are passed on as given. Any other
     * component type becomes a PlaceholderView instead of failing.
     */
    override fun createView(
        context: Context,
        component: OneComponent,
        emptyFeedTemplate: ContainerTemplate?,
        actionListener: ActionListener,
        pageProperties: Map<String, Any?>,
        containerProperties: Map<String, Any?>,
        itemTemplateProperties: Map<String, Any?>,
        containerComponent: ContainerComponent?,
    ): View = when (component) {
        is DownloadButtonComponent -> OneDownloadButtonView(context, component, actionListener, analytics, userDataStore, downloadManager.get())
        is ButtonComponent -> OneButtonView(context, component, actionListener)
        is TextComponent -> ComponentTextView(context, component)
        is ImageComponent -> ImageContainer(context, component, pageProperties, containerProperties, itemTemplateProperties)
        is IconComponent -> IconView(context, component)
        is ProgressBarComponent -> OneProgressBarView(context, component)
        is GroupComponent -> GroupView(
            context, containerComponent, component, emptyFeedTemplate, this, actionListener,
            pageProperties, containerProperties, itemTemplateProperties,
        )
        is StackComponent -> StackView(
            context, containerComponent, component, emptyFeedTemplate, this, actionListener,
            pageProperties as Map<String, Any>, containerProperties as Map<String, Any>, itemTemplateProperties as Map<String, Any>,
        )
        is SliderComponent -> OneSliderView(
            context, configRepository.getS3Config(), component, emptyFeedTemplate, contentRepository, this,
            userDataStore, actionListener,
            pageProperties as Map<String, Any>, containerProperties as Map<String, Any>, itemTemplateProperties as Map<String, Any>,
        )
        is GridComponent -> OneGridView(
            context, configRepository.getS3Config(), component, emptyFeedTemplate, contentRepository, this, actionListener,
            pageProperties, containerProperties, itemTemplateProperties,
        )
        is MultiViewComponent -> MultiViewContainer(
            context, configRepository.getConfig(), component, emptyFeedTemplate, contentRepository, this, actionListener,
            pageProperties as Map<String, Any>, containerProperties as Map<String, Any>, itemTemplateProperties as Map<String, Any>,
        )
        else -> PlaceholderView(context)
    }

    /**
     * Every item template becomes a OneItemTemplateView. It receives the factory and user data, so
     * it can create and bind its own child components.
     */
    override fun createView(
        context: Context,
        template: ItemTemplateRule,
        emptyFeedTemplate: ContainerTemplate?,
        actionListener: ActionListener,
        pageProperties: Map<String, Any?>,
        containerProperties: Map<String, Any?>,
        itemTemplateProperties: Map<String, Any?>,
    ): View = OneItemTemplateView(
        context, template, emptyFeedTemplate, userDataStore, this, actionListener, pageProperties, containerProperties,
    )

    /**
     * The spinner is created with no attribute set.
     */
    override fun createLoadingView(context: Context): View = LoadingSpinner(context, null)
}

/** The pages' [ViewFactory] is the [DefaultViewFactory]. */
@Module
@InstallIn(SingletonComponent::class)
abstract class ViewFactoryModule {
    @Binds
    abstract fun bindViewFactory(factory: DefaultViewFactory): ViewFactory
}
