package tv.accedo.one.core.model.content

/**
 * One entry of item.video.parentalRatings (system, rating, advisory codes) as read through the
 * binding context.
 */
typealias ParentalRating = Map<String, String>
