/*
 * Runs as a WorkManager job that sends one blocking status report using Prefs' heartbeatLocation
 * flag, and reports success whatever the report's outcome.
 */
package nl.lorritec

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Reports this phone's status to the server. */
class HeartbeatWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        Status.reportBlocking(applicationContext, Prefs(applicationContext).heartbeatLocation)
        return Result.success()
    }
}
