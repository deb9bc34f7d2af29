/*
 * Downloads the first file of the files list in the second format, hd. It checks the saved
 * record's title, link id and quality, and checks that Fetch's URL is the stub's /vod/101 path
 * with the format and without /playlist. The download is then paused, resumed to a complete copy
 * and deleted after confirmation. Finally it checks that the listener count is unchanged after
 * leaving and returning to the app.
 */
package ru.torsanex.mobile.downloads

import com.tonyodev.fetch2.Status
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.view.DownloadButton.State
import stubs.server.StubServer

/** A video file downloads in the chosen format from the vod_geturl link without "/playlist". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class VideoDownloadTest {

    @Test
    fun downloadsAFileInTheChosenFormat() {
        // signedIn returns the stub's base URL, which is used to build the expected download URL.
        val server = Steps.signedIn()
        val files = DownloadSteps.videoFiles()
        StubServer.mediaDelayMs = 500
        DownloadSteps.button(files, 0).performClick()
        DownloadSteps.chooseFormat(1)
        Steps.waitTicking { DownloadSteps.state(files, 0) == State.DOWNLOADING }
        // The format choice must reach vod_geturl as format=hd for file 101.
        assertTrue(StubServer.requests.any { it.startsWith("/api/json/vod_geturl?fileid=101&format=hd") })
        Steps.waitTicking { DownloadsDatabase.getAllVideos().orEmpty().isNotEmpty() }
        val record = DownloadsDatabase.getAllVideos()!!.single()
        assertEquals(listOf("Northern Lights", "1", "hd"), listOf(record.title, record.linkId, record.quality))
        // Fetch must download this exact URL, with no /playlist segment.
        assertEquals("$server/vod/101?format=hd", DownloadSteps.download(record.downloadId)!!.url)

        DownloadSteps.button(files, 0).performClick()
        // PAUSE shows at once on the tap; Fetch's PAUSED status is waited for separately.
        assertEquals(State.PAUSE, DownloadSteps.state(files, 0))
        Steps.waitTicking { DownloadSteps.download(record.downloadId)!!.status == Status.PAUSED }
        DownloadSteps.button(files, 0).performClick()
        Steps.waitTicking(120_000) { DownloadSteps.state(files, 0) == State.DOWNLOADED }
        // The delay is cleared before the comparison read, so fetching the URL directly is not
        // slowed.
        StubServer.mediaDelayMs = 0
        val file = File(record.fileUrl)
        assertArrayEquals(URL("$server/vod/101?format=hd").readBytes(), file.readBytes())

        DownloadSteps.button(files, 0).performClick()
        DownloadSteps.answer()
        // After confirmation the button returns to DEFAULT and the videos table is empty before
        // the file check.
        Steps.waitTicking { DownloadSteps.state(files, 0) == State.DEFAULT && DownloadsDatabase.getAllVideos()!!.isEmpty() }
        assertTrue(!file.exists())

        // Leaving the app and coming back keeps a single download listener for the files
        val listeners = Steps.fetchListeners()
        // An equal value before and after shows that returning to the app adds no second listener.
        Steps.backgroundAndBack()
        assertEquals(listeners, Steps.fetchListeners())
    }
}
