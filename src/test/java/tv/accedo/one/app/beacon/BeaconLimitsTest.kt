/*
 * Checks the beacon queue in BeaconRepository under a plain Application: sending beacons schedules
 * one unique upload job, loadBatch returns at most the count asked for, uploaded beacons are
 * excluded, and removeExpired drops the old ones.
 */
package tv.accedo.one.app.beacon

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.user3.BeaconRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Collected beacons queue an upload, go out in batches of at most maxEventsInBatch, and expire. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BeaconLimitsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun batchesAreCappedAndOldEventsDropped() = runBlocking {
        // WorkManager is initialized before the repository is used, since sending a beacon
        // enqueues work.
        WorkManager.initialize(app, Configuration.Builder().build())
        val repository = BeaconRepository(app)
        repeat(5) { repository.sendBeacon(mapOf("n" to it)) }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("updateBeacons").get()
        // Five sends still leave a single unique "updateBeacons" job.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        val first = repository.loadBatch(2)
        assertEquals(2, first.size)
        repository.markUploaded(first)
        // Of the five beacons, two were marked uploaded, so three remain.
        assertEquals(3, repository.loadBatch(100).size)

        Thread.sleep(20)
        repository.removeExpired(10)
        // After the sleep, removeExpired(10) is expected to drop all three remaining beacons.
        assertEquals(0, repository.loadBatch(100).size)
    }
}
