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
        // A failed check, like any exception, asks WorkManager to retry later with its backoff.
        if (Updater.checkAndInstall(applicationContext) is Updater.Check.Failed) Result.retry()
        else Result.success()
    } catch (e: Exception) {
        Log.w("UpdateWorker", "update mislukt", e)
        Result.retry()
    }
}
