/*
 * Schedules, cancels and watches a one-time background download job through WorkManager, with all
 * three keyed by the WORKER_DOWNLOADER tag declared at the bottom. The job runs only while a
 * network connection is available, and the listener logs each state change of tagged jobs while
 * the given lifecycle owner is active.
 */
package ru.torsanex.mobile.network.fetch

import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

object WorkDispatcher {

    const val TAG = "WORK_DISPATCHER"
    /**
     * Holds the most recently built request; each start replaces it, and stop leaves it as is.
     */
    var worker: OneTimeWorkRequest? = null;

    fun startWorkerDownloader(context: Context) {
        worker = OneTimeWorkRequestBuilder<WorkerDownloader>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag(WORKER_DOWNLOADER)
            .build();

        worker?.apply {
            // Each call enqueues a new job without merging it into earlier ones, so several tagged
            // jobs can exist at once; stop cancels them all.
            WorkManager.getInstance(context).enqueue(this)
        }

    }

    fun stopWorkerDownloader(context: Context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(WORKER_DOWNLOADER)
    }

    fun setStatusListener(context: Context, owner: LifecycleOwner) {
        WorkManager.getInstance(context).getWorkInfosByTagLiveData(WORKER_DOWNLOADER)
            .observe(owner, Observer { infos ->
                infos.forEach { info ->
                    Log.d(TAG, "onChanged: ${info?.state}")
                }
            })
    }

}

const val WORKER_DOWNLOADER = "WORKER_DOWNLOADER"
