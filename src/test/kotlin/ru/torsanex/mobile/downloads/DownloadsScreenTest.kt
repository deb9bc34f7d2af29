/*
 * Runs one long scenario over the Downloads tab: a programme from yesterday's guide and a film
 * file in its second format are both queued while Wi-Fi only is set, then the tab's pause-all and
 * resume-all buttons, the row button and a row tap are checked against the row's DownloadButton
 * state and Fetch's download status. The film is then deleted from the videos page and the
 * programme with delete-all, and the database records, files and empty group are checked. Each
 * step relies on the state left by the one before, held in DownloadSteps.screen and the stub
 * server, so the steps cannot be reordered.
 */
package ru.torsanex.mobile.downloads

import android.view.View
import android.widget.TextView
import com.tonyodev.fetch2.Status
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.network.fetch.FetchManager
import ru.torsanex.mobile.utils.BundleIds
import ru.torsanex.mobile.view.DownloadButton.State
import stubs.server.StubServer

/** The Downloads tab lists programmes and films live; row buttons and the menu control them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class DownloadsScreenTest {

    /**
     * Clicks a view on the screen DownloadSteps last opened; the !! makes a missing id throw, so a
     * wrong layout fails the test at that point.
     */
    private fun click(id: Int) = DownloadSteps.screen.findViewById<View>(id)!!.performClick()

    @Test
    fun downloadsTabShowsAndControlsTheDownloads() {
        Steps.signedIn()
        // Slows the stub's media answers so the downloads are still in progress when the later
        // pause and resume steps act on them.
        StubServer.mediaDelayMs = 500
        FetchManager.setOnlyWifi(true) // on the mobile network the downloads wait in the queue
        val guide = DownloadSteps.yesterdaysGuide()
        DownloadSteps.button(guide, 0).performClick()
        val files = DownloadSteps.videoFiles()
        DownloadSteps.button(files, 0).performClick()
        // Index 1 of the format dialog, the hd entry that the title check on the videos page
        // expects.
        DownloadSteps.chooseFormat(1)
        // Sums both tables because the programme and the film records can be saved in either
        // order; orEmpty counts a null list as zero until the first record exists.
        Steps.waitTicking { DownloadsDatabase.getAllChannels().orEmpty().size + DownloadsDatabase.getAllVideos().orEmpty().size == 2 }
        val programme = DownloadsDatabase.getAllChannels()!!.single()
        val film = DownloadsDatabase.getAllVideos()!!.single()

        val channels = DownloadSteps.downloadsTab()
        // The programme is the only row, so position 0 must already be bound; the !! fails the
        // test if it is not laid out.
        val row = channels.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(programme.program, row.findViewById<TextView>(R.id.tvDloadChannelName)!!.text)
        // With Wi-Fi only on, the programme waits as QUEUE instead of downloading, which gives
        // pause-all a queued item to act on.
        Steps.waitTicking { DownloadSteps.state(channels, 0) == State.QUEUE }
        click(R.id.fabPauseAll)
        // Pause-all must reach both pages: the channel row shows PAUSE, and the film, which has no
        // row here, is checked through its Fetch status.
        Steps.waitTicking { DownloadSteps.state(channels, 0) == State.PAUSE && DownloadSteps.download(film.downloadId)!!.status == Status.PAUSED }
        // Allowing the mobile network before resume-all lets the resumed downloads really start,
        // so the row reaches DOWNLOADING instead of going back to QUEUE.
        FetchManager.setOnlyWifi(false)
        click(R.id.fabResumeAll)
        Steps.waitTicking { DownloadSteps.state(channels, 0) == State.DOWNLOADING }
        // A tap on the running row pauses only that download; the wait checks both Fetch's status
        // and the button.
        DownloadSteps.button(channels, 0).performClick()
        Steps.waitTicking { DownloadSteps.download(programme.downloadId)!!.status == Status.PAUSED && DownloadSteps.state(channels, 0) == State.PAUSE }
        DownloadSteps.button(channels, 0).performClick()
        Steps.waitTicking(120_000) { DownloadSteps.state(channels, 0) == State.DOWNLOADED }
        // A tap on a finished row starts the player; Robolectric records the intent, which must
        // carry the stored file path and the local flag.
        channels.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val play = shadowOf(DownloadSteps.screen).nextStartedActivity
        assertEquals(programme.fileUrl, play.getStringExtra(BundleIds.CHANNEL_URL))
        assertTrue(play.getBooleanExtra(BundleIds.IS_LOCAL_VIDEO, false))

        // The film was resumed by resume-all and finishes on its own on the videos page.
        val videos = DownloadSteps.videosPage()
        Steps.waitTicking(120_000) { DownloadSteps.state(videos, 0) == State.DOWNLOADED }
        val video = videos.findViewHolderForAdapterPosition(0)!!.itemView
        // Title and quality are separate TextViews; joined with a space they must read as the film
        // name followed by the chosen hd format.
        assertEquals("Northern Lights hd", "${video.findViewById<TextView>(R.id.tvDloadVideoTitle)!!.text} " +
            video.findViewById<TextView>(R.id.tvDloadVideoQuality)!!.text)
        DownloadSteps.button(videos, 0).performClick()
        // The delete asks for confirmation; answer() accepts the dialog before anything is
        // removed.
        DownloadSteps.answer()
        // Both the list adapter and the table must drop the film before the file on disk is
        // checked.
        Steps.waitTicking { videos.adapter!!.itemCount == 0 && DownloadsDatabase.getAllVideos()!!.isEmpty() }
        assertTrue(!File(film.fileUrl).exists())

        // Delete-all on the channels page is confirmed the same way and must empty the list, the
        // table and the file, then show the empty-state group.
        click(R.id.fabDeleteAll)
        DownloadSteps.answer()
        Steps.waitTicking { channels.adapter!!.itemCount == 0 && DownloadsDatabase.getAllChannels()!!.isEmpty() }
        assertTrue(!File(programme.fileUrl).exists())
        assertEquals(View.VISIBLE, DownloadSteps.screen.findViewById<View>(R.id.downloadsChannelsEmptyGroup)!!.visibility)

        // Leaving the app and coming back keeps a single download listener for each page
        val listeners = Steps.fetchListeners()
        // An equal listener value before and after leaving and returning shows that coming back
        // does not register another listener.
        Steps.backgroundAndBack()
        assertEquals(listeners, Steps.fetchListeners())
    }
}
