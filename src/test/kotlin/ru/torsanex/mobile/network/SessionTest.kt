package ru.torsanex.mobile.network

import android.app.Dialog
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.FavoritesListVideoActivity
import ru.torsanex.mobile.storage.CookiesStore
import ru.torsanex.mobile.utils.DeviceIdItility
import stubs.server.StubServer

/** API calls carry the stored cookie; an expired session is signed in again and the call retried. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun sendsCookieAndSignsInAgain() {
        Steps.signedIn()
        val cookies = CookiesStore.getInstance().getCookies()

        // The main screen's calls (channel list, version check) go out with the session's cookie: no new login
        var seen = StubServer.requests.size
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        val list = Steps.channelList()
        Steps.waitFor { ShadowDialog.getLatestDialog() != dialog }
        assertEquals(3, list.adapter!!.itemCount)
        val withCookie = StubServer.requests.drop(seen)
        assertTrue(withCookie.toString(), withCookie.none { it.startsWith("/api/json/login") })

        // After the expiry, a screen with a single call: it gets 401, the app signs in again and sends that call once more
        StubServer.expireSessions()
        seen = StubServer.requests.size
        val favs = Steps.launch<FavoritesListVideoActivity>(
            Intent(RuntimeEnvironment.getApplication(), FavoritesListVideoActivity::class.java))
        Steps.waitFor { (favs.get().fragment?.view?.findViewById<RecyclerView>(R.id.rvVideoList)?.adapter?.itemCount ?: 0) > 0 }
        val expired = StubServer.requests.drop(seen)
        val deviceId = DeviceIdItility.getInstance().getDeviceId()
        val login = expired.indexOf(
            "/api/json/login?login=demo&pass=demo123&device=androidmobilev2&deviceid=$deviceId&http_status_codes=default")
        assertTrue(expired.toString(), login > 0 && expired[0] in expired.drop(login + 1))
        assertNotEquals(cookies, CookiesStore.getInstance().getCookies())
        assertTrue(StubServer.requests.all { it.endsWith("http_status_codes=default") })
    }
}
