/*
 * Opens VideoDetailsActivity for a video id, switches to its second tab, taps the first file, and
 * follows the started player activity to the URL it plays. Video "1" has two formats, so a dialog
 * with two entries appears and the second one, hd, is requested. Video "2" has one format, so no
 * new dialog appears and vod_geturl is sent without a format.
 */
package ru.torsanex.mobile.player

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.VideoDetailsActivity
import ru.torsanex.mobile.utils.BundleIds
import stubs.server.StubServer

/** Tapping a file in the Files tab asks the format when there are several, then plays vod_geturl's URL. */
@RunWith(RobolectricTestRunner::class)
class PlayVideoFileTest {

    /**
     * Waits first for both tabs and then for the file list to have a child, because the tab
     * content and the files are not ready right after launch.
     */
    private fun tapFirstFile(videoId: String): Activity {
        val a = Steps.launch<Activity>(Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity::class.java)
            .putExtra(BundleIds.VIDEO_ID, videoId)).get()
        Steps.waitTicking { a.findViewById<TabLayout>(R.id.tabLayout)?.tabCount == 2 }
        a.findViewById<TabLayout>(R.id.tabLayout)!!.getTabAt(1)!!.select()
        Steps.waitTicking { a.findViewById<RecyclerView>(R.id.rvFiles)?.childCount ?: 0 > 0 }
        // getChildAt(0) is the first laid-out row, not an adapter position.
        a.findViewById<RecyclerView>(R.id.rvFiles)!!.getChildAt(0).performClick()
        return a
    }

    /**
     * Robolectric only records the started intent, so the activity is launched here and must play
     * the stub's URL for path; the exact path must also appear among the stub's requests.
     */
    private fun playsStarted(a: Activity, path: String) {
        Steps.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val full = Steps.launch<Activity>(shadowOf(a).nextStartedActivity).get()
        Steps.playing(full, StubServer.start() + path)
        assertTrue(path in StubServer.requests)
    }

    @Test
    fun tappedFilePlays() {
        Steps.signedIn()
        // "sd, hd": the format dialog; the second choice is asked for.
        val a = tapFirstFile("1")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, dialog.listView.adapter.count)
        // Picks position 1, the hd entry, from the two-entry list.
        dialog.listView.performItemClick(null, 1, 1)
        playsStarted(a, "/vod/101/playlist?format=hd")
        assertTrue(StubServer.requests.any { it.startsWith("/api/json/vod_geturl?fileid=101&format=hd&") })

        // A single format: no dialog, vod_geturl without a format.
        val b = tapFirstFile("2")
        // The latest dialog is still the one from the first tap, which shows that this tap opened
        // none.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        playsStarted(b, "/vod/201/playlist?format=sd")
        // fileid=201 followed directly by the http_status_codes parameter shows that no format was
        // sent.
        assertTrue(StubServer.requests.any { it.startsWith("/api/json/vod_geturl?fileid=201&http") })
    }
}
