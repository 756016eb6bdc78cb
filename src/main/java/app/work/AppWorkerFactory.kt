/*
 * Lets WorkManager build the beacon worker, whose constructor takes only the context and
 * parameters, by setting its three repositories right after construction. Each repository comes
 * from its Provider when a worker is created, not when the factory is injected. Returning null for
 * any other class name leaves creation to WorkManager's default factory.
 */
package app.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import app.user3.BeaconRepository
import app.user3.ConfigRepository
import app.user3.PlaybackRepository
import javax.inject.Inject
import javax.inject.Provider
import tv.accedo.one.app.beacon.BeaconWorker

/**
 * Builds the app's workers with their repositories; other workers get WorkManager's default.
 */
class AppWorkerFactory @Inject constructor(
    private val configRepositoryProvider: Provider<ConfigRepository>,
    private val beaconRepositoryProvider: Provider<BeaconRepository>,
    private val playbackRepositoryProvider: Provider<PlaybackRepository>,
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? = when (workerClassName) {
        // The match is on the fully qualified class name, so renaming or moving the worker class
        // changes the key that work requests carry.
        BeaconWorker::class.java.name -> BeaconWorker(appContext, workerParameters).apply {
            configRepository = configRepositoryProvider.get()
            beaconRepository = beaconRepositoryProvider.get()
            playbackRepository = playbackRepositoryProvider.get()
        }
        else -> null
    }
}
