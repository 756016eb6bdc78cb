package tv.accedo.one.core.model.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Model class for the configured features.
 */
@Serializable
data class Features(
    @SerialName("accounts")
    val accounts: List<Account> = listOf(),
    @SerialName("analytics")
    val analytics: List<AnalyticsConfig> = listOf(),
    @SerialName("forceUpdate")
    val forceUpdate: List<ForceUpdate> = listOf(),
    @SerialName("protection")
    val protection: List<GenericFeatureConfig> = listOf(),
    @SerialName("favorites")
    val favorites: List<GenericFeatureConfig> = listOf(),
    @SerialName("iap")
    val iap: List<GenericFeatureConfig> = listOf(),
    @SerialName("search")
    val search: List<GlobalSearch> = listOf(),
    @SerialName("schedule")
    val schedule: List<Schedule> = listOf(),
    @SerialName("videoAds")
    val videoAds: List<VideoAdsConfig> = listOf(),
    @SerialName("videoAdsExtensions")
    val videoAdsExtensions: List<GenericFeatureConfig> = listOf(),
    @SerialName("videoPlayer")
    val videoPlayer: List<VideoPlayerConfig> = listOf(),
    @SerialName("videoPlayerControlsView")
    val videoPlayerControlsView: List<GenericFeatureConfig> = listOf(),
    @SerialName("pushNotification")
    val pushNotification: List<GenericFeatureConfig> = listOf(),
    @SerialName("consentManagement")
    val consentManagement: List<GenericFeatureConfig> = listOf(),
    @SerialName("appLicense")
    val appLicense: List<GenericFeatureConfig> = listOf(),
    @SerialName("voiceCommand")
    val voiceCommand: List<GenericFeatureConfig> = listOf(),
    @SerialName("cast")
    val cast: List<Cast> = listOf(),
    @SerialName("watchNext")
    val watchNext: List<WatchNext> = listOf(),
    @SerialName("offline")
    val offline: List<OfflineConfig> = listOf()
)
