/*
 * Declares an empty marker interface, so implementing it adds no members.
 */
package tv.accedo.one.core.model

interface TrackableAction
