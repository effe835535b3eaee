package nl.lorritec

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Controleert op updates en installeert ze; bij een fout wordt het later opnieuw geprobeerd.
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result = try {
        Updater.checkAndInstall(applicationContext)
        // Any exception asks WorkManager to retry later with its backoff. A normal return counts
        // as success.
        Result.success()
    } catch (e: Exception) {
        Log.w("UpdateWorker", "update mislukt", e)
        Result.retry()
    }
}
