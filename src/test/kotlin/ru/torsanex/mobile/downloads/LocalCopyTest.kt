/*
 * Checks that tapping a downloaded item offers a choice: the default answer opens
 * ExoFullscreenActivity on the local file, and the negative answer plays the programme online from
 * the archive. A programme from yesterday's guide and then the first video file, in its second
 * format, are downloaded in turn. Each tap is checked through the activity that Robolectric
 * records as started.
 */
package ru.torsanex.mobile.downloads

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.ExoFullscreenActivity
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.utils.BundleIds
import ru.torsanex.mobile.view.DownloadButton.State
import stubs.server.StubServer

/** A downloaded programme or video file offers its local copy (fullscreen, local) or online. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class LocalCopyTest {

    /**
     * Accepts the choice dialog with answer()'s default button, then expects the fullscreen player
     * with exactly the stored path and IS_LOCAL_VIDEO set to true.
     */
    private fun assertPlaysLocally(path: String) {
        DownloadSteps.answer()
        val started = shadowOf(DownloadSteps.screen).nextStartedActivity
        assertEquals(ExoFullscreenActivity::class.java.name, started.component!!.className)
        assertEquals(path, started.getStringExtra(BundleIds.CHANNEL_URL))
        assertTrue(started.getBooleanExtra(BundleIds.IS_LOCAL_VIDEO, false))
    }

    @Test
    fun downloadedItemsOfferTheLocalCopy() {
        Steps.signedIn()
        val guide = DownloadSteps.yesterdaysGuide()
        DownloadSteps.button(guide, 0).performClick()
        // Waits for both the DOWNLOADED button and the saved record, because the record is read
        // next with single().
        Steps.waitTicking { DownloadSteps.state(guide, 0) == State.DOWNLOADED && DownloadsDatabase.getAllChannels().orEmpty().size == 1 }
        val programme = DownloadsDatabase.getAllChannels()!!.single()
        guide.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertPlaysLocally(programme.fileUrl)
        guide.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The negative answer plays online instead, so the current-programme name must change to
        // this programme.
        DownloadSteps.answer(AlertDialog.BUTTON_NEGATIVE)
        Steps.waitTicking {
            DownloadSteps.screen.findViewById<android.widget.TextView>(R.id.tvEpgCurrentName)!!.text == programme.program
        }
        // The gmt equal to the record's stime ties this get_url call to the downloaded programme
        // and not to the live stream.
        assertTrue(StubServer.requests.any { it.startsWith("/api/json/get_url?cid=101&gmt=${programme.stime}&") })

        val files = DownloadSteps.videoFiles()
        DownloadSteps.button(files, 0).performClick()
        DownloadSteps.chooseFormat(1)
        Steps.waitTicking { DownloadSteps.state(files, 0) == State.DOWNLOADED && DownloadsDatabase.getAllVideos().orEmpty().size == 1 }
        files.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // A video tap asks for the format again before the local or online choice; the second
        // entry is picked, as it was for the download.
        DownloadSteps.chooseFormat(1)
        assertPlaysLocally(DownloadsDatabase.getAllVideos()!!.single().fileUrl)
    }
}
