/*
 * Loads the channel list from the EPG repository for the view model.
 */
package tv.accedo.one.app.epg

internal suspend fun EpgViewModel.channelsFetcher() =
    epgRepository.getChannels()
