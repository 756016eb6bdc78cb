/*
 * Marks authentication actions, with a mutable flag recording whether they came from a deeplink.
 */
package tv.accedo.one.core.model

interface OneActionAuthenticate {
    var isFromDeeplink: Boolean
}
