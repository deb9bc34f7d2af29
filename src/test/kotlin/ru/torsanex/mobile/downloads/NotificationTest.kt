/*
 * Starts a slowed programme download and reads its notification through Robolectric's
 * NotificationManager shadow. While the download runs, the progress must lie in 1..99 out of a
 * maximum of 100, and the title must be the programme name from the guide row. The notification's
 * content intent is then replayed twice: once as a fresh MainActivity launch, and once as a new
 * intent to an activity already on the TV tab. In both cases the bottom navigation must end on the
 * Downloads tab.
 */
package ru.torsanex.mobile.downloads

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.MainActivity
import stubs.server.StubServer

/** A running download shows a notification with its title and progress that opens the Downloads tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class NotificationTest {

    /**
     * Waits instead of asserting at once because the tab may be selected after the launch returns;
     * the ?. lets the check run before the navigation view exists.
     */
    private fun assertTab(main: MainActivity, tab: Int) {
        Steps.waitTicking { main.findViewById<BottomNavigationView>(R.id.bottomNavigation)?.selectedItemId == tab }
    }

    @Test
    fun runningDownloadIsNotifiedAndOpensTheDownloadsTab() {
        Steps.signedIn()
        val guide = DownloadSteps.yesterdaysGuide()
        val programme = guide.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvEpgName)!!.text
        StubServer.mediaDelayMs = 500
        DownloadSteps.button(guide, 0).performClick()
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Progress strictly between 0 and 100 shows the notification is updated mid-download, not
        // only at start or end; the media delay keeps it in that range long enough to be seen.
        Steps.waitTicking { notifications.allNotifications.any { it.extras.getInt(Notification.EXTRA_PROGRESS) in 1..99 } }
        // single() also fails the test if more than one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals(programme, notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX))

        val open = shadowOf(notification.contentIntent).savedIntent
        assertTab(Steps.launch<MainActivity>(open).get(), R.id.action_downloads)
        // A plain launch must open on the TV tab, so the later switch can only come from the
        // delivered intent.
        val running = Steps.launch<MainActivity>(Intent(app, MainActivity::class.java))
        assertTab(running.get(), R.id.action_tv)
        running.newIntent(open)
        assertTab(running.get(), R.id.action_downloads)
    }
}
