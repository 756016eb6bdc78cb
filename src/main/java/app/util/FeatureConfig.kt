/*
 * Reads feature switches from an S3Config. Each function scans one feature list under features and
 * usually takes the first entry whose enabled flag is set, sometimes also requiring a key such as
 * "tve" or "programList". Answers about accounts read properties from that first enabled account.
 * Nothing is cached, so each call rescans the lists.
 */
package app.util

import android.content.Context
import tv.accedo.one.core.model.config.Account
import tv.accedo.one.core.model.config.Cast
import tv.accedo.one.core.model.config.GenericFeatureConfig
import tv.accedo.one.core.model.config.GlobalSearch
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.config.Schedule
import tv.accedo.one.core.model.config.VideoPlayerConfig
import tv.accedo.one.core.model.config.WatchNext

fun S3Config.findFirstEnabledIap(): GenericFeatureConfig? {
    return this.features.iap.firstOrNull { if (it.enabled) true else false }
}

fun S3Config.getMvpdActionUrl(id: String): String {
    val accountKeys = this.features.accounts.filter { if (it.enabled && it.key == "tve") true else false }
    // Only the first enabled "tve" account is searched. The result is an empty string when there
    // is no such account, no entry with this id, or no url.
    val actionableMvpds = accountKeys.firstOrNull()?.properties?.actionableMvpds
    return actionableMvpds?.firstOrNull { it.id == id }?.url ?: ""
}

fun S3Config.hasEnabledAccounts(): Boolean {
    return this.features.accounts.firstOrNull { if (it.enabled) true else false } != null
}

fun S3Config.hasEnabledCast(): Boolean {
    return this.features.cast.firstOrNull { if (it.enabled) true else false } != null
}

fun S3Config.hasEnabledFavorites(): Boolean {
    return this.features.favorites.any {  it.enabled }
}

fun S3Config.isForgotPasswordEnabled(): Boolean {
    // This takes the first enabled account of any key, and reports false when there is none or the
    // property is null.
    val accountConfig = this.features.accounts.firstOrNull { if (it.enabled) true else false }
    return accountConfig?.properties?.forgotPasswordEnabled ?: false
}

fun S3Config.hasEnabledSearch(): Boolean {
    return this.features.search.firstOrNull { if (it.enabled) true else false } != null
}

fun S3Config.hasEnabledIap(): Boolean {
    return this.features.iap.firstOrNull { if (it.enabled) true else false } != null

}

fun S3Config.hasOfflineFeature(context: Context): Boolean {
    // TV devices never get the offline feature, whatever the config says.
    return this.features.offline.firstOrNull { it.enabled } != null && !context.isTvDevice
}

fun S3Config.hasEnabledVideoPlayer(): Boolean {
    return this.features.videoPlayer.firstOrNull { if (it.enabled) true else false } != null
}

fun S3Config.hasProgramListSchedule(): Boolean {
    return this.features.schedule.firstOrNull { if (it.enabled && it.key == "programList") true else false } != null
}

fun S3Config.isRegistrationEnabled(): Boolean {
    val accountConfig = this.features.accounts.firstOrNull { if (it.enabled) true else false }
    // Unlike forgot password, this defaults to true when no account is enabled or the property is
    // null.
    return accountConfig?.properties?.registrationEnabled ?: true
}

fun S3Config.hasTveAccount(): Boolean {
    return this.features.accounts.any { it.enabled && it.key == "tve" }
}

fun S3Config.hasEnabledVoiceCommand(): Boolean {
    return this.features.voiceCommand.isNotEmpty() && this.features.voiceCommand.any { it.enabled }
}

fun S3Config.hasEnabledWatchNext(): Boolean =
    this.features.watchNext.any { it.enabled }
