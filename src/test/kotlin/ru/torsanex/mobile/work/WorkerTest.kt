package ru.torsanex.mobile.work

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.LoginActivity
import ru.torsanex.mobile.network.fetch.WORKER_DOWNLOADER
import ru.torsanex.mobile.network.fetch.WorkDispatcher

/** The downloader work is enqueued with a network constraint and runs; stop cancels it; states are logged. */
@RunWith(RobolectricTestRunner::class)
class WorkerTest {

    @Test
    fun runsStopsAndLogs() {
        val app = RuntimeEnvironment.getApplication()
        // the system starts the manifest's providers (WorkManager's initialisation) with the process, Robolectric on first use
        app.contentResolver.acquireContentProviderClient("ru.torsanex.mobile.androidx-startup")!!.close()
        val work = WorkManager.getInstance(app)
        val net = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        fun info() = work.getWorkInfoById(WorkDispatcher.worker!!.id).get()
        fun logged(state: WorkInfo.State) =
            Steps.waitFor { "onChanged: $state" in ShadowLog.getLogsForTag(WorkDispatcher.TAG).map { it.msg } }
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        WorkDispatcher.setStatusListener(app, screen.get())
        WorkDispatcher.startWorkerDownloader(app)
        logged(WorkInfo.State.SUCCEEDED)
        assertTrue(WORKER_DOWNLOADER in info().tags)
        assertEquals(NetworkType.CONNECTED, WorkDispatcher.worker!!.workSpec.constraints.requiredNetworkType)

        // with no network the work waits until stopped
        shadowOf(net).setActiveNetworkInfo(null)
        WorkDispatcher.startWorkerDownloader(app)
        logged(WorkInfo.State.ENQUEUED)
        WorkDispatcher.stopWorkerDownloader(app)
        logged(WorkInfo.State.CANCELLED)
        assertEquals(WorkInfo.State.CANCELLED, info().state)
        screen.destroy() // the listener's screen lives until here, as the system would keep it
    }
}
