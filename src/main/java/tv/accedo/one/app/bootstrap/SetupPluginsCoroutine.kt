/*
 * Bootstrap step that sets up plugins through the view model's pluginManager.
 */
package tv.accedo.one.app.bootstrap

private class SetupPluginsCoroutine(model: BootstrapViewModel) : Coroutine<Unit>(model) {
    override suspend fun BootstrapViewModel.suspendInvoke() = pluginManager.setupPlugins()
}
