/*
 * Runs SplashActivity twice under Robolectric and checks which activity it starts: LoginActivity
 * with no saved login, and MainActivity after Steps.signedIn has saved one. The saved login is
 * cleared at the end so that later tests start signed out.
 */
package ru.torsanex.mobile

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.torsanex.mobile.activity.LoginActivity
import ru.torsanex.mobile.activity.MainActivity
import ru.torsanex.mobile.activity.SplashActivity
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.storage.UserStore

/** AppMain sets up the API client, downloads DB and download manager; SplashActivity routes. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun nextScreen(): String {
        val splash: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Robolectric records started activities instead of launching them, so the next started
        // intent names the screen the splash chose.
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun routesByTheSavedLogin() {
        assertNotNull(AppMain.networkService)
        assertNotNull(AppMain.fetch)
        assertNotNull(DownloadsDatabase.getDatabase())
        assertEquals(LoginActivity::class.java.name, nextScreen())
        Steps.signedIn()
        assertEquals(MainActivity::class.java.name, nextScreen())
        UserStore.getInstance().clear()
    }
}
