package tv.accedo.one.app.playback.features

import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms
import androidx.tvprovider.media.tv.TvContractCompat.buildWatchNextProgramUri
import androidx.tvprovider.media.tv.WatchNextProgram
import app.logging.Logger
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import app.util.getImageUrl
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONException
import org.json.JSONObject
import tv.accedo.one.app.R
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.config.WatchNext

@SuppressLint("RestrictedApi")
object WatchNextManager {

  /**
   * Inserts or updates a Watch Next program in the current context.
   *
   * @param bindingContext contains a root context object to be used for paring dynamic values
   * @param s3Config configuration settings
   * @param durationMs duration of the item
   * @param playbackPositionMs current playback position of the item
   */
  @Synchronized
  fun upsertWatchNext(
    context: Context,
    bindingContext: BindingContext,
    s3Config: S3Config,
    durationMs: Int,
    playbackPositionMs: Int,
    @WatchNextProgram.WatchNextType watchNextType: Int = WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE,
  ) {

    // Every failure in this method is logged and swallowed, so callers never see an exception.
    try {
      // A negative position or a zero or negative duration writes nothing to the row.
      if (playbackPositionMs < 0 || durationMs <= 0) {
        Logger.debug("The Watch Next item may have invalid duration ($durationMs) or playback position ($playbackPositionMs).")
        return
      }

      // Info about the current item - to update or add program in Watch Next
      val properties = s3Config.features.watchNext.find { it.enabled }?.properties ?: WatchNext.Properties()

      // With no enabled watchNext feature, the default Properties templates are used.
      val currentContentId = bindingContext.evaluate(properties.itemId)
      val contentType = bindingContext.evaluate(properties.subType)
      val type = when (contentType) {
        "VIDEO" -> WatchNextPrograms.TYPE_MOVIE
        "TV_SHOW" -> WatchNextPrograms.TYPE_TV_SERIES
        "TV_SHOW_EPISODE" -> WatchNextPrograms.TYPE_TV_EPISODE
        "LIVE_CHANNEL" -> WatchNextPrograms.TYPE_CHANNEL
        else -> WatchNextPrograms.TYPE_CLIP
      }

      // Extra info about the current item
      val seriesId = bindingContext.evaluate(properties.seriesId)
      val seasonTitle = bindingContext.evaluate(properties.seasonTitle)
      val seasonNum = bindingContext.evaluate(properties.seasonNumber)
      // An empty or non-numeric season number becomes -1 instead of aborting the upsert.
      val seasonNumber = try {
        if (seasonNum.isNotEmpty()) seasonNum.toInt() else -1
      } catch (e: Exception) {
        Logger.warn("Parsing the season number has failed: $seasonNum")
        -1
      }

      // Checking for any existing programs in the Watch Next row
      val watchNextPrograms = getWatchNextPrograms(context)

      //
      // Adding info about the current program so we can update it if it exists in the Watch Next row,
      // or set info to add it as a new program.
      //
      val builder = watchNextPrograms.find { it.internalProviderId == currentContentId }?.let { curWatchNextProg ->
        WatchNextProgram.Builder(curWatchNextProg)
      } ?: WatchNextProgram.Builder()

      // The provider id is the key that later upserts, lookups and removals match on, so it must
      // be the same evaluated itemId each time.
      builder.setInternalProviderId(currentContentId)
      builder.setType(type)
      builder.setTitle(bindingContext.evaluate(properties.title))
      builder.setDescription(bindingContext.evaluate(properties.description))
      builder.setPosterArtUri(bindingContext.getImageUrl(properties.posterImage).toUri())
      builder.setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9)
      builder.setReleaseDate(bindingContext.evaluate(properties.releaseDate))
      builder.setDurationMillis(durationMs)
      builder.setLastPlaybackPositionMillis(playbackPositionMs)

      if (type == WatchNextPrograms.TYPE_TV_EPISODE) {
        // The episode number is always written as 0, whatever the content.
        builder.setEpisodeNumber(0)
        builder.setSeasonNumber(seasonNumber)
        builder.setSeasonTitle(seasonTitle)
      }

      // Every upsert refreshes the engagement time to now, which moves the item forward in the
      // row.
      builder.setLastEngagementTimeUtcMillis(System.currentTimeMillis())
      builder.setWatchNextType(watchNextType)

      // For example, an item of type "Movie" with id "42" gives "<scheme>:playback/movie/42", with
      // the scheme taken from the app resource.
      val intentUri = Uri.Builder()
        .scheme(context.getString(R.string.app_urlscheme))
        .appendEncodedPath(bindingContext.evaluate("playback/{{item.type | downcase}}/{{item.id}}"))
        .build()
      builder.setIntentUri(intentUri)

      // This JSON is read back above when matching episodes of the same series, so the "seriesId"
      // key must stay in step with that lookup.
      val providerData = buildJsonObject { put("seriesId", seriesId) }
      builder.setInternalProviderData(providerData.toString().toByteArray())

      val program = builder.build()

      // If the current item is already added, update it, or add it.
      watchNextPrograms.find { currentContentId == it.internalProviderId }?.let { existingProgram ->
        context.contentResolver.update(buildWatchNextProgramUri(existingProgram.id), program.toContentValues(), null, null)
        Logger.debug("Updated program in watch next row: $program")
      } ?: try {
        context.contentResolver.insert(WatchNextPrograms.CONTENT_URI, program.toContentValues())
        Logger.debug("Added program to watch next row: $program")
      } catch (e: IllegalArgumentException) {
        Logger.warn("Unable to add program to watch next row")
      }

      // Even if the current program was not added, any other existing episode from the same series is still removed

      // Check if there are any other program from the same series in the Watch Next row, and remove them (we'll only keep the one that is saved most recent)
      if (seriesId.isNotEmpty()) {
        Logger.debug("Checking if any episode from the same series exist (id: $seriesId).")
        // The list was read before the insert, so a newly added program is not in it, and
        // excluding the current provider id also keeps an updated one. Only the other episodes
        // sharing seriesId are deleted.
        val related = watchNextPrograms.filter { watchNextProgram ->
          watchNextProgram.internalProviderId != program.internalProviderId && watchNextProgram.internalProviderData?.let {
            var related = false
            val providerDataStr = String(it)
            if (providerDataStr.isNotEmpty()) {
              try {
                // getString throws when the key is absent, so entries without a seriesId, or
                // written with another data shape, count as unrelated.
                related = JSONObject(providerDataStr).getString("seriesId") == seriesId
              } catch (e: JSONException) {
                Logger.warn("Internal provider data parse has failed.")
              }
            }
            related
          } == true
        }

        related.forEach { episode ->
          Logger.debug("Episode from same series found. Removing the other episode (${episode.title}) from the same series (${seriesId}).")
          val uri = buildWatchNextProgramUri(episode.id)
          val deleted = context.contentResolver.delete(uri, null, null)
          if (deleted == 1) {
            Logger.debug("Content successfully removed from watch next")
          }
        }
      }
    } catch (e: Exception) {
      // If the item id cannot be evaluated, the fallback '' is logged.
      Logger.error(e, "Failed to perform upsertWatchNext() for item: ${bindingContext.evaluate("'{{item.id}}'", "''")}")
    }
  }

  /**
   * Gets the Watch Next item with the corresponding itemId
   *
   * @param context current app context
   * @param bindingContext bindings in context that can be used in parsing values
   * @param s3Config configuration settings
   */
  @Synchronized
  fun findWatchNextProgram(context: Context, bindingContext: BindingContext, s3Config: S3Config): WatchNextProgram? {
    val feature = s3Config.features.watchNext.find { it.enabled }
    val properties = feature?.properties ?: WatchNext.Properties()
    val itemId = bindingContext.evaluate(properties.itemId)
    // If several programs share the id, only the first one in cursor order is returned.
    return getWatchNextPrograms(context).firstOrNull { it.internalProviderId == itemId }
  }

  /**
   * Removes the Watch Next program from the Watch Next row.
   * @param id The content ID
   */
  @Synchronized
  fun removeFromWatchNext(context: Context, id: String) {
    try {
      Logger.debug("Removing content from watch next: $id")

      // Checking for any existing programs in the Watch Next row
      val watchNextPrograms = getWatchNextPrograms(context)

      // Checking if the current item is already added, and removing it.
      if (watchNextPrograms.find { id == it.internalProviderId }?.let { curWatchNextProg ->
          val uri = buildWatchNextProgramUri(curWatchNextProg.id)
          val deleted = context.contentResolver.delete(uri, null, null)
          // When a match exists, the lambda yields Unit even if delete does not return 1, so the
          // warning below is only logged when no program matched.
          if (deleted == 1) {
            Logger.debug("Content successfully removed from watch next")
            return
          }
        } == null) {
        Logger.warn("No program found in Watch Next with content Id: $id")
      }
    } catch (e: Exception) {
      Logger.error(e, "Failed to perform removeFromWatchNext($id)")
    }
  }

  /**
   * Gets the current WatchNext programs.
   *
   * @param context current app context
   */
  fun getWatchNextPrograms(context: Context): MutableList<WatchNextProgram> {
    // A null cursor or a failed query yields an empty list, so callers treat the row as empty and
    // an upsert then inserts a new program.
    val watchNextPrograms = mutableListOf<WatchNextProgram>()
    try {
      val cursor = context.contentResolver.query(WatchNextPrograms.CONTENT_URI, WatchNextProgram.PROJECTION, null, null, null)
      if (cursor != null && cursor.moveToFirst()) {
        do {
          val program = WatchNextProgram.fromCursor(cursor)
          watchNextPrograms.add(program)
        } while (cursor.moveToNext())
      }
      cursor?.close()
    } catch (e: Exception) {
      Logger.error(e, "Failed to perform getWatchNextPrograms()")
    }
    return watchNextPrograms
  }

  /**
   * Checks if the playback has started and the stop position is greater than the minimum playback threshold.
   * @param stopPositionMs Timestamp (milliseconds) to use as the stop position for the current watch duration
   * @param durationMs The total watch duration in milliseconds
   * @return true if the stop position is past 2 minutes or at least 3% of the total duration.
   */
  fun isPastThreshold(stopPositionMs: Long, durationMs: Long) = stopPositionMs > 120000L || stopPositionMs >= (durationMs * 0.03)
}
