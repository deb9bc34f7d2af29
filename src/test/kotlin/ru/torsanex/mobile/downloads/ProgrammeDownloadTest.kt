/*
 * Takes the download button on yesterday's guide rows through its states. Row 0 downloads, pauses
 * with a partial file, resumes to a byte-for-byte copy of the stub's media, and is deleted after
 * confirmation. Row 1 shows that a long press deletes a running download. Row 2, with Wi-Fi only
 * set, shows that a tap on a queued item cancels it. All rows share the channel table, and each
 * part leaves it empty before the next one starts.
 */
package ru.torsanex.mobile.downloads

import com.tonyodev.fetch2.Status
import android.widget.TextView
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.network.fetch.FetchManager
import ru.torsanex.mobile.view.DownloadButton.State
import stubs.server.StubServer

/** The download button of a finished programme downloads it, pauses, resumes and deletes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class ProgrammeDownloadTest {

    @Test
    fun downloadButtonFollowsAndControlsTheDownload() {
        Steps.signedIn()
        val rv = DownloadSteps.yesterdaysGuide()
        StubServer.mediaDelayMs = 500
        DownloadSteps.button(rv, 0).performClick()
        Steps.waitTicking { DownloadSteps.state(rv, 0) == State.DOWNLOADING }
        // The request must ask for stream_protocol=download for channel 101, with a numeric gmt
        // start time.
        assertTrue(StubServer.requests.any { it.matches(Regex("/api/json/get_url\\?stream_protocol=download&cid=101&gmt=\\d+.*")) })
        Steps.waitTicking { DownloadsDatabase.getAllChannels().orEmpty().isNotEmpty() }
        val record = DownloadsDatabase.getAllChannels()!!.single()
        assertEquals(rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvEpgName)!!.text, record.program)
        val file = File(record.fileUrl)
        // The download is written under the app's private files directory.
        assertTrue(file.path.startsWith(rv.context.filesDir.path))

        DownloadSteps.button(rv, 0).performClick()
        // The button shows PAUSE as soon as it is tapped, while Fetch's PAUSED status arrives
        // later and is waited for.
        assertEquals(State.PAUSE, DownloadSteps.state(rv, 0))
        Steps.waitTicking { DownloadSteps.download(record.downloadId)!!.status == Status.PAUSED }
        val paused = DownloadSteps.download(record.downloadId)!!
        // A file shorter than Fetch's total proves the pause stopped the download part way.
        assertTrue(file.length() < paused.total)
        DownloadSteps.button(rv, 0).performClick()
        Steps.waitTicking(120_000) { DownloadSteps.state(rv, 0) == State.DOWNLOADED }
        // Removes the delay before fetching the media URL directly for comparison; the resumed
        // file must equal the full response.
        StubServer.mediaDelayMs = 0
        assertArrayEquals(URL(paused.url).readBytes(), file.readBytes())

        DownloadSteps.button(rv, 0).performClick()
        DownloadSteps.answer()
        // After confirmation the button returns to DEFAULT and the record is removed; the file is
        // checked next.
        Steps.waitTicking { DownloadSteps.state(rv, 0) == State.DEFAULT && DownloadsDatabase.getAllChannels()!!.isEmpty() }
        assertTrue(!file.exists())

        // Long press while running deletes too
        StubServer.mediaDelayMs = 500
        DownloadSteps.button(rv, 1).performClick()
        // size == 1 relies on the previous download's record having been deleted.
        Steps.waitTicking { DownloadSteps.state(rv, 1) == State.DOWNLOADING && DownloadsDatabase.getAllChannels()!!.size == 1 }
        val second = File(DownloadsDatabase.getAllChannels()!!.single().fileUrl)
        DownloadSteps.button(rv, 1).performLongClick()
        DownloadSteps.answer()
        Steps.waitTicking { DownloadSteps.state(rv, 1) == State.DEFAULT && DownloadsDatabase.getAllChannels()!!.isEmpty() }
        assertTrue(!second.exists())

        // Wi-Fi only on a mobile network: queued; a tap then cancels it
        FetchManager.setOnlyWifi(true)
        DownloadSteps.button(rv, 2).performClick()
        // With Wi-Fi only, the new item sits as QUEUE with its record saved.
        Steps.waitTicking { DownloadSteps.state(rv, 2) == State.QUEUE && DownloadsDatabase.getAllChannels()!!.size == 1 }
        // Tapping a queued item removes it instead of pausing it, so the record goes and the
        // button returns to DEFAULT.
        DownloadSteps.button(rv, 2).performClick()
        Steps.waitTicking { DownloadsDatabase.getAllChannels()!!.isEmpty() }
        assertEquals(State.DEFAULT, DownloadSteps.state(rv, 2))
    }
}
