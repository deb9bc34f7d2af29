package ru.torsanex.mobile.network.fetch

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Runs only while a network connection exists, per the constraint set in WorkDispatcher.
 */
class WorkerDownloader(val context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    // No actual work is done yet; the job completes immediately.
    override fun doWork(): Result {
        return Result.success()
    }

}
