/*
 * Deletes a named resource file; true only if deletion succeeded.
 */
package tv.accedo.one.core.resource

internal suspend fun deletePrefetchedResource(fileName: String): Boolean {
    return ResourceLoader.resourceFile(fileName).delete()
}
