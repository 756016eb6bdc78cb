package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/**
 * Typed configuration holding the feature config, theme, menus,
 * navigation bar, page mappings and runtime settings.
 */
@Serializable
data class OneConfig(
    val featureConfig: FeatureConfig = FeatureConfig(),

    val theme: Theme = Theme(),

    val menus: OneMenus = OneMenus(),

    val navigationBar: NavigationBar = NavigationBar(),

    val pages: Map<String, String> = mapOf(),

    val runtime: Runtime = Runtime(),
) {
    /**
     * Page identifier strings. Being const, their values are inlined into callers when compiled,
     * so changing one takes effect only after those callers are recompiled.
     */
    companion object {
        const val PAGE_HOME = "HOME"
        const val PAGE_SEARCH = "SEARCH"
        const val PAGE_UNAUTHENTICATED_HOME = "UNAUTHENTICATED_HOMEPAGE"
        const val PAGE_FAVORITES = "FAVORITES"
        const val PAGE_WATCH_HISTORY = "WATCH_HISTORY"
    }
}
