/*
 * Returns, on each call, ResourceLoader's file for the given name.
 */
package tv.accedo.one.core.resource

import java.io.File

internal class CacheFileProvider(
    private val fileName: String
) : () -> File {
    override fun invoke() = ResourceLoader.resourceFile(fileName)

}
