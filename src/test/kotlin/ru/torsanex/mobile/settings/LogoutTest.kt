/*
 * Fills every kind of state that logout should clear: a filter sort, the autologin flag, a protect
 * code, a channel and a video download record, and a queued Fetch download of a file. It then taps
 * Log out, confirms the dialog, and polls until Fetch reports no downloads and both tables are
 * empty. Afterwards it checks the file, filters, flags, cookies and user fields directly. The test
 * ends by checking that the login screen was started and that the settings activity is finishing.
 */
package ru.torsanex.mobile.settings

import android.app.AlertDialog
import android.view.View
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Func
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.LoginActivity
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.db.downloads.channel.ChannelEntity
import ru.torsanex.mobile.db.downloads.video.VideoEntity
import ru.torsanex.mobile.fragment.settings.SettingsFragment
import ru.torsanex.mobile.storage.CookiesStore
import ru.torsanex.mobile.storage.LocalBooleanSettings
import ru.torsanex.mobile.storage.UserStore
import stubs.server.StubServer

/** Log out clears every store, the filters, downloads and their records, and opens the login screen. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {

    @Test
    fun logOutClearsEverything() {
        val server = Steps.signedIn()
        val f: SettingsFragment = Steps.mainTab(R.id.action_settings)
        val a = f.requireActivity()
        // The target lies in filesDir, so its removal after logout can be checked with
        // File.exists.
        val file = File(a.filesDir, "rec").path
        val request = Request(server + "/download/101/1", file)
        AppMain.currentFilters.sort = "name"
        // Setting AUTOLOGIN to false here means the later check that it is true shows logout reset
        // it.
        LocalBooleanSettings.AUTOLOGIN.saveValue(false)
        UserStore.getInstance().setPcode("1234")
        // Both records reuse request.id, the id of the download queued below, so they match the
        // queue entry.
        DownloadsDatabase.insertChannel(ChannelEntity(request.id, "", "101", "First News", "", "News", "", 1, 2, file))
        DownloadsDatabase.insertVideo(VideoEntity(request.id, "", "Film", "1", "", "sd", 1, "101", file))
        AppMain.fetch.enqueue(request)
        // the update offer shows first, once the app has signed in
        Steps.waitFor {
            // orEmpty() treats a null table as empty while data is still arriving; a total of two
            // means both inserts landed, and cookies show sign-in has finished.
            DownloadsDatabase.getAllChannels().orEmpty().size + DownloadsDatabase.getAllVideos().orEmpty().size == 2 &&
                ShadowAlertDialog.getLatestAlertDialog() != null && CookiesStore.getInstance().getCookies().isNotEmpty()
        }
        f.requireView().findViewById<View>(R.id.tvLogout).performClick()
        // The click above opened the logout confirmation, so the latest dialog is that one; the
        // positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        var downloads: List<Download>? = null
        Steps.waitFor {
            // getDownloads answers through a callback, so the list is requested on every poll;
            // comparing with emptyList also fails while it is still null.
            AppMain.fetch.getDownloads(Func { downloads = it })
            downloads == emptyList<Download>() && DownloadsDatabase.getAllChannels()!!.isEmpty() &&
                DownloadsDatabase.getAllVideos()!!.isEmpty()
        }
        assertFalse(File(file).exists() || AppMain.currentFilters.isActive())
        assertTrue(LocalBooleanSettings.AUTOLOGIN.value && CookiesStore.getInstance().getCookies().isEmpty())
        // The four getters are joined into one string, so the comparison passes only when each of
        // them returns an empty string.
        UserStore.getInstance().run { assertEquals("", getLogin() + getPassword() + getPcode() + getServer()) }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // isFinishing shows the activity closed itself after starting the login screen.
        assertTrue(a.isFinishing)
    }
}
