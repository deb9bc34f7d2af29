package ru.torsanex.mobile.network

import android.app.Dialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.storage.CookiesStore
import ru.torsanex.mobile.utils.DeviceIdItility
import stubs.server.StubServer

/** Job 3: API calls carry the stored cookie; an expired session is signed in again and the call retried. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /** Opens the channel list and waits until MainActivity's version check (its update dialog) is done too. */
    private fun mainScreenCalls(): List<String> {
        val seen = StubServer.requests.size
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        val list = Steps.channelList()
        Steps.waitFor { ShadowDialog.getLatestDialog() != dialog }
        assertEquals(3, list.adapter!!.itemCount)
        return StubServer.requests.drop(seen)
    }

    @Test
    fun sendsCookieAndSignsInAgain() {
        Steps.signedIn()
        mainScreenCalls()
        val cookies = CookiesStore.getInstance().getCookies()

        val withCookie = mainScreenCalls()
        assertTrue(withCookie.toString(), withCookie.none { it.startsWith("/api/json/login") })

        StubServer.expireSessions()
        val expired = mainScreenCalls()
        // the first call after the expiry got 401, the app signed in again and sent that call once more
        val deviceId = DeviceIdItility.getInstance().getDeviceId()
        val login = expired.indexOf(
            "/api/json/login?login=demo&pass=demo123&device=androidmobilev2&deviceid=$deviceId&http_status_codes=default")
        assertTrue(expired.toString(), login > 0 && expired[0] in expired.drop(login + 1))
        assertNotEquals(cookies, CookiesStore.getInstance().getCookies())
        assertTrue(StubServer.requests.all { it.endsWith("http_status_codes=default") })
    }
}
