package app.util

import android.net.Uri
import app.ads.TimedVideoAds
import app.binding.BindingContexts
import app.binding.ConditionEvaluator
import app.binding.RootDictionary
import app.device.TextSizes
import app.logging.Logger
import java.util.Calendar
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.OneActionAuthenticate
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.config.MoreItem
import tv.accedo.one.core.model.config.Theme
import tv.accedo.one.core.model.content.Advertisement
import tv.accedo.one.core.model.content.AdvertisementVastVmap
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.DownloadDescriptor
import tv.accedo.one.core.model.content.PaginatedResponse
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.VideoStream
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.core.plugins.interfaces.VideoAds

/** Navigation destinations that are hidden while accounts are enabled and the user is not logged in. */
val ACCOUNT_GATED_DESTINATIONS = listOf("WATCH_HISTORY", "FAVORITES")

/** Matches keys followed by one or more indices, e.g. `items[0][1]`. */
val keyPathRegex: Regex by lazy { Regex("^([a-zA-Z0-9]+)(\\[(\\d+)\\])+$") }

/**
 * Retrieves the value for a given key in a map, or a default value if the key is missing.
 *
 * This function checks if a key exists in the provided map. If the key exists,
 * the corresponding value is returned. If the key does not exist, the given default value
 * is returned.
 *
 * @param V The type of the values in the map.
 * @param key The key to retrieve the value for.
 * @param defaultValue The value returned if the key does not exist.
 * @return The value associated with the key, or the default value if the key does not exist.
 */
fun <V> Map<String, V>.getOrDefaultValue(key: String, defaultValue: V): V =
    if (containsKey(key)) this[key] as V else defaultValue

/**
 * The consent fields are exposed under user.consent. The type is stored as its string form.
 */
fun ConsentManagementPlugin.ConsentState.toRootDictionary(): RootDictionary = BindingContexts.createDictionary("user", mapOf("consent" to mapOf("type" to this.type.toString(), "ccpa" to this.ccpa, "gdpr" to this.gdpr, "extras" to this.extras, "optOut" to this.optOut)))

/**
 * A feed URL containing "/search" adds a searchResults dictionary whose text comes from the "q"
 * query parameter. That text is null when the parameter is absent.
 */
fun PaginatedResponse.toBindingContext(feed: String): BindingContext {
  val isSearchRequest = feed.contains("/search")

  return BindingContexts.createBindingContext(
      BindingContexts.createDictionary(
          "feed",
          mapOf(
              "info" to feed,
              "collection" to collection,
              "pageInfo" to mapOf("pageSize" to pageInfo.pageSize, "total" to pageInfo.total))),
      if (!isSearchRequest) null
      else
          BindingContexts.createDictionary(
              "searchResults",
              mapOf(
                  "count" to pageInfo.total,
                  "searchQuery" to
                      mapOf("text" to Uri.parse(feed).getQueryParameter("q")))),
      BindingContexts.createDictionary("count", pageInfo.total))
}

/** Whether more pages can be loaded without exceeding [maxItems] items in total. */
fun PaginatedResponse.hasMoreWithinLimit(maxItems: Int): Boolean =
  if ((pageInfo.page - 1) * pageInfo.pageSize + data.size >= maxItems) false else pageInfo.hasMore

/** Returns the page data, cut so that the overall item count does not exceed [maxItems]. */
fun PaginatedResponse.dataWithinLimit(maxItems: Int): List<ContentItem> {
  // Pages are 1-based, so items before this page number (page - 1) * pageSize. For example, page 3
  // with pageSize 20 gives offset 40, and with 15 items and maxItems 50 only take(10) is returned.
  val offset = (pageInfo.page - 1) * pageInfo.pageSize
  return if (data.size + offset >= maxItems) data.take(maxItems - offset) else data
}

fun Theme.IconType.toIconSuffix(): String =
  when (this) {
    Theme.IconType.FILL -> "_fill"
    Theme.IconType.OUTLINE -> "_outline"
    Theme.IconType.MODERN -> "_modern"
  }

fun TextClass.toBdsTextStyle(): Int =
  when (this) {
    TextClass.BODY -> TextSizes.BODY
    TextClass.CAPTION_1 -> TextSizes.CAPTION_1
    TextClass.CAPTION_2 -> TextSizes.CAPTION_2
    TextClass.FOOTNOTE -> TextSizes.FOOTNOTE
    TextClass.HEADLINE -> TextSizes.HEADLINE
    TextClass.SUBTITLE -> TextSizes.SUBTITLE
    TextClass.TITLE -> TextSizes.TITLE
    TextClass.TITLE_1 -> TextSizes.TITLE_1
    TextClass.TITLE_2 -> TextSizes.TITLE_2
    TextClass.TITLE_3 -> TextSizes.TITLE_3
    TextClass.CALLOUT -> TextSizes.CALLOUT
}

/**
 * Returns the timestamp unchanged when the list is null, has no TimedVideoAds, or resolveTimestamp
 * yields null.
 */
fun List<VideoAds>?.resolveAdTimestamp(timestampMs: Long): Long {
  val timedVideoAd = getTimedVideoAds<TimedVideoAds>()
  return timedVideoAd?.resolveTimestamp(timestampMs) ?: timestampMs
}

/**
 * Reified T is needed for the runtime is-check. The first matching element is returned.
 */
inline fun <reified T : VideoAds> List<VideoAds>?.getTimedVideoAds(): T? = this?.firstOrNull { it is T } as? T

/**
 * Null and empty lists both become null, so callers handle a single case.
 */
inline fun <T> List<T>?.nullIfEmpty(): List<T>? = if (isNullOrEmpty()) null else this

/**
 * Replaces generic subscription keys with indexed keys (for the given subscription index).
 *
 * @param index The subscription number.
 * @return The transformed key.
 */
fun String.subscriptionKeyToIndexed(index: Int): String {
  // "user.subscription.name" with index 2 becomes "user.subscriptions[2].name". Every occurrence
  // is replaced.
  val subscriptionPrefix = "user.subscription."
  val indexedPrefix = "user.subscriptions[$index]."

  return replace(subscriptionPrefix, indexedPrefix)
}

/** Replaces the `[key]` and `[index]` placeholders with the given index. */
fun String.resolveIndexPlaceholders(index: Int): String =
  replace("[key]", "[$index]").replace("[index]", "[$index]")

/**
 * Transforms a Condition by updating its subject keys from the generic subscription keys
 * to the indexed version.
 *
 * @param index The subscription number.
 * @return The transformed condition.
 */
fun Condition.withSubscriptionIndex(index: Int): Condition =
  // No children, no need to iterate further
    if (conditions == null) copy(subject = subject?.let { it.subscriptionKeyToIndexed(index).resolveIndexPlaceholders(index) })
    else
        copy(
            subject = subject?.let { it.subscriptionKeyToIndexed(index).resolveIndexPlaceholders(index) },
            conditions = conditions?.map { it.withSubscriptionIndex(index) })

/**
 * Expands subscription-specific more items into indexed items for each subscription.
 *
 * @return The expanded list of more items.
 */
fun List<MoreItem>.expandSubscriptionItems(): List<MoreItem> {
  val itemsToReplicate = this.filter { it.subType == "subscriptions" }
  val resultItems = this.filter { it.subType != "subscriptions" }.toMutableList()

  // There are no placeholders, early bail out
  if (itemsToReplicate.firstOrNull() == null) {
    // Without templates the receiver itself is returned, not a copy.
    return this
  }

  // Retrieve the index at which we should insert the new subscription items.
  val indexToReplace =
      this.indexOf(itemsToReplicate.first()) // Maybe index should be min(indexes of from)

  // Retrieve subscription items from binding context, assuming they're still present (expected) in
  // the binding context object.
  val binding: BindingContext = GlobalBindingContext.current
  val settingsKey =
      if ("user.subscriptions".contains("{{")) binding.evaluate("user.subscriptions") else "user.subscriptions"

  // A missing or non-list value means no subscriptions. The templates are then dropped and only
  // the non-subscription items remain.
  val subscriptionItems =
      binding.variables.resolveKeyPath(settingsKey.split(".")) as? List<Map<*, *>> ?: emptyList()

  Logger.debug(
      """
        |Generating multiple subscription panels out from:
        |   Found subscription more item templates: ${itemsToReplicate.joinToString(",\n")}
        |   User subscriptions: ${subscriptionItems.joinToString("\n")}
        |   Insert them at more item start index: $indexToReplace
    """
          .trimMargin())

  // Replicate the items for each subscription
  val expandedItems = mutableListOf<MoreItem>()

  // Output is grouped per subscription, then by template order. Templates A and B with two
  // subscriptions give A0, B0, A1, B1.
  subscriptionItems.forEachIndexed { index, _ ->
    itemsToReplicate.forEach { item ->
      expandedItems.add(
          item.copy(
              title = item.title.subscriptionKeyToIndexed(index).resolveIndexPlaceholders(index),
              text = item.text?.let { it.subscriptionKeyToIndexed(index) }?.let { it.resolveIndexPlaceholders(index) },
              visibility = item.visibility?.withSubscriptionIndex(index)))
    }
  }
  Logger.debug("Resolved subscription items: $expandedItems")

  // The index of the first template in the original list is also a valid position in resultItems,
  // because every item before it is a non-template. All expanded items go there, and the positions
  // of any later templates are not kept.
  resultItems.addAll(indexToReplace, expandedItems)

  return resultItems
}

/**
 * Filters a list of more items based on configuration, current user context, and their visibility
 * conditions.
 *
 * This function performs the following filtering steps:
 * 1. Removes authentication-related items if accounts are disabled.
 * 2. Hides the FAVORITES and WATCH_HISTORY navigation items based on:
 *    - Whether the accounts feature is enabled.
 *    - Whether the user is currently logged in.
 * 3. Evaluates each more item's visibility condition (if present) against the current binding
 * context, retaining only items that satisfy their visibility condition.
 *
 * @param bindingContext The current data or state context provided for evaluating visibility
 * conditions.
 * @return A filtered list of more items that should be displayed, according to the current settings,
 * account state, and visibility conditions.
 */
fun List<MoreItem>.filterMoreItems(bindingContext: BindingContext, isAccountsEnabled: Boolean, isLoggedIn: Boolean): List<MoreItem> =
  filterNot {
    !isAccountsEnabled &&
        it.action is
            OneActionAuthenticate // Remove authentication action if accounts are not enabled
      }
      .filterNot {
        // Non-navigation actions yield a null destination, which is never in the gated list, so
        // those items are kept.
        val destination = (it.action as? OneActionNavigateInternal)?.parameters?.destination

        // Hide favorites and watch history actions if:
        // 1) accounts are enabled and
        // 2) user is not logged in
        isAccountsEnabled && !isLoggedIn && destination in ACCOUNT_GATED_DESTINATIONS
      }
      .filter {
        // Evaluated last, so hidden account items are never evaluated.
        it.visibility == null || // The default value is visible.
            ConditionEvaluator.evaluateCondition(it.visibility!!, bindingContext)
      }

/** Recursively iterates over a list of MoreItem entries searching for the item with the specified internalId. */
fun List<MoreItem>.findMoreItem(internalId: String): MoreItem? {
  // Depth-first search, where a parent is checked before its children and the first match wins.
  for (item in this) {
    if (item.internalId == internalId) {
      return item
    }
    // If the item has children, search recursively
    val childItem = item.items.findMoreItem(internalId)
    if (childItem != null) {
      return childItem
    }
  }
  return null // Return null if no matching item is found
}

/** Recursively iterates over a list of MoreItem entries applying action to each found entry. */
fun List<MoreItem>.forEachMoreItem(action: (MoreItem) -> Unit) {
  // The action runs on a parent before any of its descendants.
  this.forEach {
    action(it)
    // If the item has children, search recursively
    it.items.forEachMoreItem(action)
  }
}

/**
 * Selects the stream with the lowest resolution order among the unprotected or Widevine streams
 * whose stream or container type is one of the given types.
 */
fun PlaybackDescriptor.PlaybackInfo.selectStream(types: List<Enum<*>> = listOf(VideoStream.StreamType.HLS, VideoStream.StreamType.DASH)): VideoStream? =
  this.videoStreams
    .filterNot { it.drms.isNotEmpty() && it.drms.all { it.type != "WIDEVINE" } }
    .filter { it.streamType in types || it.containerType in types }
    .minByOrNull { it.resolution.order }

/** Get the duration of the first timed video ad, if any. */
val List<VideoAds>?.adDuration: Long?
  get() = getTimedVideoAds<TimedVideoAds>()?.durationMs

/** Retrieves a value from an object by following a specified key path. */
fun Any.resolveKeyPath(keyPath: List<String>): Any? {
  // An empty path yields null, not the receiver.
  if (keyPath.isEmpty()) return null

  // Get the current key from the path
  val key = keyPath.first()

  // Try to get the nested object associated with the current key
  val nestedObject =
      try {
        when (this) {
          is Map<*, *> -> {
            // A direct key lookup wins. Index parsing is tried only when the key is absent or maps
            // to null.
            this[key]
                ?: if (key.contains("[") && keyPathRegex.matches(key)) {
                  // There's no key for this value we might have a key path
                  val keys = key.split("[").map { it.removeSubstring("]") }
                  // For "items[0][1]", keys become ["items", "0", "1"] and indexes become [0, 1].
                  // The regex guarantees at least one numeric index.
                  val indexes = keys.drop(1).map { it.toInt() }
                  getNestedValue(rootList = this[keys.first()] as List<*>, indexes = indexes)
                } else {
                  null
                }
          }
          else -> {
            // If the object is not a map, use reflection to access the property.
            val field = this.javaClass.getDeclaredField(key)
            // getDeclaredField only sees fields declared on the runtime class itself, not
            // inherited ones. Non-public fields need to be made accessible before they can be
            // read.
            field.isAccessible = true
            field.get(this)
          }
        }
      } catch (e: Exception) {
        // Any failure returns null for the whole path: a missing field, a value that is not a
        // list, a bad index, or a non-numeric index.
        Logger.error(e, "Failed to extract $key from object $this.")
        return null
      }

  // If we've reached the last key in the path, return the value
  return if (keyPath.size == 1) nestedObject
  else nestedObject?.resolveKeyPath(keyPath.drop(1)) // Continue with the next level of the path
}

/**
 * Retrieves the nested value from a list by following a sequence of indices.
 *
 * This function navigates through a list of lists (rootList) using the provided index sequence to
 * access the nested value. It iteratively accesses nested lists until the last index is reached,
 * then returns the value at that index.
 *
 * @param rootList The root list that contains the nested structure.
 * @param indexes The sequence of indices to follow.
 * @return The value at the nested position specified by the index sequence.
 */
fun getNestedValue(rootList: List<*>, indexes: List<Int>): Any? {
  // Expects at least one index, and every intermediate element must be a List. Indexes [0, 1]
  // return rootList[0][1].
  var currentList = rootList
  var remainingIndices = indexes

  // Traverse the indices to access the nested list or element
  while (remainingIndices.size != 1) {
    val index = remainingIndices.first()
    currentList = currentList[index] as List<*>
    remainingIndices = remainingIndices.drop(1)
  }

  return currentList[remainingIndices.first()]
}

/**
 * Retrieves the parental guidance rating icon for a list of ratings.
 *
 * This function fetches the parental guidance system configuration setting and finds the
 * corresponding rating based on the system type. If there is a single rating or the parental
 * guidance system is not specified, it defaults to the first rating in the list.
 *
 * @return The rating icon name and the rating value, or null if no ratings are available or the
 * system is not found.
 */
fun List<Map<String, String>>?.findParentalGuidanceRating(): Pair<String, String>? {
  // Early bail out, no ratings available
  if (this.isNullOrEmpty()) return null

  // A single rating is returned as-is, whatever the configured system is.
  if (size != 1) {
    // Check if parental guidance system is specified in settings
    val binding: BindingContext = GlobalBindingContext.current
    val settingsKey =
        if ("app.parentalGuidanceSystem".contains("{{")) binding.evaluate("app.parentalGuidanceSystem")
        else "app.parentalGuidanceSystem"
    // A missing or non-string setting counts as no system.
    val parentalGuidanceSystem = binding.variables.resolveKeyPath(settingsKey.split(".")) as? String ?: ""

    // Extract the parental rating if a parental guidance system is in place
    if (parentalGuidanceSystem != "") {
      // When a system is configured but no rating has a matching "type", the result is null with
      // no fallback to the first rating.
      return toRatingIconPair(this.firstOrNull { it["type"] == parentalGuidanceSystem })
    }
  }

  return toRatingIconPair(this.first()) // Default to the first available rating
}

fun toRatingIconPair(pgIcon: Map<String, String>?): Pair<String, String>? {
  // Early bail out, no ratings available
  pgIcon ?: return null

  return try {
    // Type "MPAA" with value "PG-13" gives "mpaa_pg_13", and value "18+" becomes "18plus". A
    // missing key is rendered as the text "null".
    val iconName =
        "${pgIcon["type"].toString().lowercase()}_${pgIcon["value"].toString().lowercase()}"
            .replace("+", "plus")
            .replace("-", "_")
    Pair("rating_$iconName", pgIcon["value"].toString())
  } catch (e: Exception) {
    null
  }
}

/**
 * Either a positive season or a positive episode counts.
 */
fun ItemSearchParams.hasSeasonOrEpisode(): Boolean = season > 0 || episode > 0

/** Checks if any advertisement in the list is currently being played. */
inline val List<VideoAds>?.isAnyAdBeingPlayed: Boolean
    get() = this != null && any { it.isAdsBeingPlayed }

/** Checks if any advertisement in the list is currently showing an overlay. */
inline val List<VideoAds>?.isAnyOverlayShowing: Boolean
    get() = this != null && any { it.isOverlayShowing }

/** Checks if the download has an expiration date that has been reached at [now]. */
fun DownloadDescriptor.isExpired(now: Long): Boolean =
  validity.expiresAt.isNotBlank() && validity.expiresAtTimestamp <= now

/** Finds the first VAST or VMAP advertisement, skipping brightcove SSAI VMAPs. */
val PlaybackDescriptor.PlaybackInfo.vastAdFromVmap: AdvertisementVastVmap?
  get() =
      advertisements
          .mapNotNull { it as? AdvertisementVastVmap }
          .filter {
            // Do not consider some vmap ads
            it.label != "ssai-brightcove-vmap"
          }
          .firstOrNull {
            // VMAP_1 is accepted in addition to the VAST types.
            Advertisement.VAST_TYPES.contains(it.type) ||
                it.type == "VMAP_1" // Check if the ad matches vast or vmap type
          }

/** Returns a subset of elements in a list, given a start and end, without exceeding its size. */
fun <T> List<T>.subListClamped(from: Int, to: Int): List<T> =
  subList(from.coerceAtMost(this.size).coerceAtLeast(0), to.coerceAtMost(this.size).coerceAtLeast(0))

/**
 * Calendar.add clamps the day for month and year steps, so day 31 plus one month lands on the last
 * day of a shorter month. An unlisted period leaves the purchase time unchanged.
 */
fun IapPlugin.OnePurchase.resolveSubscriptionExpiration(skuDetails: IapPlugin.SkuDetails): Long =
  Calendar.getInstance()
      .apply {
        // The label is required because, inside apply, timeInMillis refers to the Calendar rather
        // than the purchase.
        timeInMillis = this@resolveSubscriptionExpiration.purchaseDate
        // Map subscription periods (ISO 8601 durations) to Calendar intervals
        when (skuDetails.subscriptionPeriod) {
          "P1W" -> add(Calendar.DATE, 7)
          "P2W" -> add(Calendar.DATE, 14)
          "P1M" -> add(Calendar.MONTH, 1)
          "P2M" -> add(Calendar.MONTH, 2)
          "P3M" -> add(Calendar.MONTH, 3)
          "P6M" -> add(Calendar.MONTH, 6)
          "P1Y" -> add(Calendar.YEAR, 1)
        }
      }
      .timeInMillis

/**
 * localizedPrice is exposed as purchase.localizedPrice for the translation. The number argument
 * selects the plural form, and an unlisted period gives an empty string.
 */
fun IapPlugin.SkuDetails.toPriceText(): String {
  val context =
      GlobalBindingContext
          .withElement(
              BindingContexts.createDictionary(
                  "purchase", mapOf("localizedPrice" to priceLabel)))
  // Note: We use the period to choose the label
  return when (subscriptionPeriod) {
    "P1Y" -> context.tr("iap.subscription.price.year", count = 1)
    "P1M" -> context.tr("iap.subscription.price.month", count = 1)
    "P3M" -> context.tr("iap.subscription.price.month", count = 3)
    "P6M" -> context.tr("iap.subscription.price.month", count = 6)
    "P2M" -> context.tr("iap.subscription.price.month", count = 2)
    "P2W" -> context.tr("iap.subscription.price.week", count = 2)
    "P1W" -> context.tr("iap.subscription.price.week", count = 1)
    else -> ""
  }
}

/**
 * An unlisted period gives an empty label.
 */
fun IapPlugin.SkuDetails.toPeriodLabel(): String =
    when (this.subscriptionPeriod) {
      "P1Y" -> GlobalBindingContext.tr("iap.year", count = 1)
      "P1M" -> GlobalBindingContext.tr("iap.month", count = 1)
      "P3M" -> GlobalBindingContext.tr("iap.month", count = 3)
      "P6M" -> GlobalBindingContext.tr("iap.month", count = 6)
      "P2M" -> GlobalBindingContext.tr("iap.month", count = 2)
      "P2W" -> GlobalBindingContext.tr("iap.week", count = 2)
      "P1W" -> GlobalBindingContext.tr("iap.week", count = 1)
      else -> ""
    }

fun IapPlugin.SkuDetails.toButtonText(): String {
  val context =
      GlobalBindingContext
          .withElement(
              BindingContexts.createDictionary(
                  "purchase", mapOf("localizedPrice" to priceLabel)))
  // For in-app purchases the period is ignored. For subscriptions, an unlisted period falls back
  // to the generic button text.
  return when (skuType) {
    // Note: We use the period to choose the label
    IapPlugin.OneSkuType.SUBSCRIPTION ->
        when (subscriptionPeriod) {
          "P1Y" -> context.tr("iap.subscription.subscribe.button.year", count = 1)
          "P1M" -> context.tr("iap.subscription.subscribe.button.month", count = 1)
          "P3M" -> context.tr("iap.subscription.subscribe.button.month", count = 3)
          "P6M" -> context.tr("iap.subscription.subscribe.button.month", count = 6)
          "P2M" -> context.tr("iap.subscription.subscribe.button.month", count = 2)
          "P2W" -> context.tr("iap.subscription.subscribe.button.week", count = 2)
          "P1W" -> context.tr("iap.subscription.subscribe.button.week", count = 1)
          else -> context.tr("iap.subscription.subscribe.button.generic", count = 1)
        }
    IapPlugin.OneSkuType.IN_APP_PURCHASE -> context.tr("iap.product.buy.button")
  }
}
