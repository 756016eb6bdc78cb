package tv.accedo.one.app.epg

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.accedo.one.core.model.content.ContentItem

internal suspend fun EpgViewModel.channelBindingParallelMap(
    channels: List<ContentItem>
) = coroutineScope {
    channels.map { channel ->
        // runs the binding of each channel in its own coroutine
        async { bindChannelLogo(channel) }
    }.awaitAll() // collect the list of results in input order
}
