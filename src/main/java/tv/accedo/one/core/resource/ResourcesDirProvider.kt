package tv.accedo.one.core.resource

internal object ResourcesDirProvider : () -> String {

    /**
     * Gives the path of the resources folder under the app's files directory.
     */
    override fun invoke() = "${ResourceLoader.application.filesDir}/resources"
}
