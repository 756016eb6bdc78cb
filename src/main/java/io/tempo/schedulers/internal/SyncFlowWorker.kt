/*
 * A WorkManager job that calls d_2.g and d_2.h, then polls d_2.c once a second until it returns
 * true or the interval runs out. The job succeeds only if a poll returned true in time. A timeout
 * or any thrown error asks WorkManager to retry.
 */
package io.tempo.schedulers.internal

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import u6.d_2

class SyncFlowWorker(
    context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    companion object {

        /**
         * Builds the worker's input data under the key that doWork reads back.
         */
        fun a(intervalInMinutes: Long): Data {

            return Data.Builder()
                .putLong("interval-minutes-pkey", intervalInMinutes)
                .build()
        }
    }

    override fun doWork(): Result {

        return try {

            var isTimeout = false

            // Converts minutes to milliseconds: the default of 60 gives 60 × 60,000 = 3,600,000
            // ms.
            val timeOut = inputData.getLong("interval-minutes-pkey", 60L)
                .times(60.times(1000))

            try {

                d_2.g()
            } catch (error: Throwable) {

                // Failures here are ignored; the wait below decides the result
            }

            d_2.h()

            runBlocking {

                isTimeout = withTimeoutOrNull(timeOut) {

                    while (isActive) {

                        if (d_2.c()) {

                            return@withTimeoutOrNull true
                        } else {

                            delay(1_000L)
                        }
                    }

                    false
                }.let { true == it }
            }

            if (isTimeout) Result.success() else Result.retry()
        } catch (error: Throwable) {

            Result.retry()
        }
    }
}
