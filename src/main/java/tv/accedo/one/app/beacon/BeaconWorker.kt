/*
 * Uploads stored beacons in batches as a WorkManager job. doWork reads the event-batch settings,
 * deletes beacons past the maximum age, then uploads batch after batch until none are left or a
 * request fails, and turns that outcome into success, retry or failure. The three repositories are
 * lateinit and must be set before doWork runs; the companion builds and enqueues the single
 * network-constrained request.
 */
package tv.accedo.one.app.beacon

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import app.api.ApiResult
import app.user3.BeaconRepository
import app.user3.ConfigRepository
import app.user3.PlaybackRepository
import timber.log.Timber
import tv.accedo.one.core.model.config.FeatureConfig

class BeaconWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    lateinit var configRepository: ConfigRepository

    lateinit var beaconRepository: BeaconRepository

    lateinit var playbackRepository: PlaybackRepository

    /**
     * Lazy, so the config is first read inside doWork, after the repositories are set; every later
     * access in the same worker reuses that first read.
     */
    private val eventBatch by lazy { configRepository.getConfig().featureConfig.analytics.eventBatch }

    override suspend fun doWork(): Result {

        if (eventBatch.endpoint.isBlank()) {
            Timber.w("BeaconUrl is empty, so beacons can't be uploaded")
            // Returning success rather than retry keeps WorkManager from rescheduling a run that
            // has no endpoint to upload to.
            return Result.success()
        }

        beaconRepository.removeExpired(eventBatch.maxEventAgeMillis)
        val isSuccess = uploadBeaconsInBatches()

        return when {
            isSuccess -> Result.success()
            // runAttemptCount starts at 0, so failures on attempts 0 to 4 retry and the sixth run,
            // at count 5, fails for good.
            runAttemptCount >= BACKOFF_MAX_ATTEMPTS -> Result.failure()
            else -> Result.retry()
        }
    }

    // Uploads one batch, then calls itself again until no beacons are left
    private suspend fun uploadBeaconsInBatches(): Boolean {
        Timber.d("uploadBeaconsInBatches()")

        val beaconList = beaconRepository.loadBatch(eventBatch.maxEventsInBatch)

        if (beaconList.isEmpty()) {
            Timber.d("No more beacons, update finished")
            return true
        }
        when (val result = playbackRepository.uploadBeacons(eventBatch.endpoint, beaconList)) {
            is ApiResult.Success -> {
                beaconRepository.markUploaded(beaconList)
            }

            is ApiResult.Failure -> {
                Timber.e(result.reason, "Beacon upload error.")
                // Batches before this one are already marked uploaded; this batch is left unmarked
                // and the remaining batches are not tried in this run.
                return false
            }
        }
        // Recursion depth is the number of batches plus one: 250 beacons with a batch size of 100
        // take three uploads and a final empty load.
        return uploadBeaconsInBatches()
    }

    companion object {
        private const val BACKOFF_INTERVAL_MILLIS: Long = 10_000 // 10 seconds min backoff
        private const val BACKOFF_MAX_ATTEMPTS: Int = 5

        fun buildRequest(): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequestBuilder<BeaconWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    BACKOFF_INTERVAL_MILLIS,
                    TimeUnit.MILLISECONDS
                )
                .build()
        }

        fun enqueue(context: Context) {
            Timber.d("BeaconWorker.enqueue()")
            // KEEP ignores this request while work named updateBeacons is still pending or
            // running, so at most one upload job exists at a time.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "updateBeacons",
                ExistingWorkPolicy.KEEP,
                buildRequest()
            )
        }
    }
}
