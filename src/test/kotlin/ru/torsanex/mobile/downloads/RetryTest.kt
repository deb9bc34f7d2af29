package ru.torsanex.mobile.downloads

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.db.downloads.channel.ChannelEntity
import ru.torsanex.mobile.view.DownloadButton.State
import stubs.server.StubServer

/** Failed downloads are retried with fresh links by the error button, resume all and app start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class RetryTest {

    /** Starts a download that fails on the first try and on each of the manager's 3 automatic retries. */
    private fun failDownload(list: RecyclerView, row: Int, format: Int? = null) {
        StubServer.failDownloads = 4
        DownloadSteps.button(list, row).performClick()
        format?.let { DownloadSteps.chooseFormat(it) }
        Steps.waitTicking { DownloadSteps.state(list, row) == State.ERROR }
    }

    /** The record of the programme in [row], once it is saved. */
    private fun programme(row: RecyclerView.ViewHolder): ChannelEntity {
        val name = row.itemView.findViewById<android.widget.TextView>(R.id.tvEpgName)!!.text
        Steps.waitTicking { DownloadsDatabase.getAllChannels().orEmpty().any { it.program == name } }
        return DownloadsDatabase.getAllChannels()!!.single { it.program == name }
    }

    /** Waits until the programme's record moved to a new download id that completes; the old one is gone. */
    private fun assertRetried(failed: ChannelEntity) {
        Steps.waitTicking {
            DownloadsDatabase.getAllChannels()!!.single { it.id == failed.id }.downloadId.let {
                it != failed.downloadId && DownloadSteps.download(it)?.status == Status.COMPLETED
            }
        }
        assertNull(DownloadSteps.download(failed.downloadId))
        assertTrue(StubServer.requests.any {
            it.startsWith("/api/json/get_url?stream_protocol=download&cid=101&gmt=${failed.stime}&protect_code=1234")
        })
    }

    @Test
    fun failedDownloadsAreRetriedWithFreshLinks() {
        Steps.signedIn()
        val firstGuide = DownloadSteps.yesterdaysGuide()
        failDownload(firstGuide, 0)
        val first = programme(firstGuide.findViewHolderForAdapterPosition(0)!!)
        DownloadSteps.button(firstGuide, 0).performClick()
        assertRetried(first)
        // the guide opened again finds the programme by its record's new id
        val guide = DownloadSteps.yesterdaysGuide()
        Steps.waitTicking { DownloadSteps.state(guide, 0) == State.DOWNLOADED }
        failDownload(guide, 1)
        val second = programme(guide.findViewHolderForAdapterPosition(1)!!)
        failDownload(guide, 2)
        val third = programme(guide.findViewHolderForAdapterPosition(2)!!)

        failDownload(DownloadSteps.videoFiles(), 0, format = 1)

        DownloadSteps.downloadsTab()
        val videos = DownloadSteps.videosPage()
        Steps.waitTicking { DownloadSteps.state(videos, 0) == State.ERROR }
        DownloadSteps.button(videos, 0).performClick()
        Steps.waitTicking { DownloadSteps.state(videos, 0) == State.DOWNLOADED }
        assertEquals(2, StubServer.requests.count { it.startsWith("/api/json/vod_geturl?fileid=101&format=hd") })
        DownloadSteps.screen.findViewById<View>(R.id.fabResumeAll)!!.performClick()
        assertRetried(second)
        assertRetried(third)

        failDownload(guide, 3)
        val fourth = programme(guide.findViewHolderForAdapterPosition(3)!!)
        RuntimeEnvironment.getApplication().onCreate() // the app starts again on the kept records
        assertRetried(fourth)
    }
}
