package ru.torsanex.mobile.auth

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.LoginActivity
import ru.torsanex.mobile.activity.MainActivity
import ru.torsanex.mobile.activity.SplashActivity
import ru.torsanex.mobile.storage.CookiesStore
import ru.torsanex.mobile.storage.UserStore
import ru.torsanex.mobile.utils.DeviceIdItility
import stubs.server.StubServer

/** The login screen signs in at the server typed into its custom server field. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private fun Activity.fill(login: String, password: String, server: String?) {
        findViewById<EditText>(R.id.etLogin)!!.setText(login)
        findViewById<EditText>(R.id.etPassword)!!.setText(password)
        val custom = findViewById<CheckBox>(R.id.chbServer)!!
        // performClick toggles the box, so it is clicked only while unchecked; clicking an already
        // checked box would turn the custom server off.
        if (server != null && !custom.isChecked) custom.performClick()
        server?.let { findViewById<EditText>(R.id.etServer)!!.setText(it) }
        findViewById<Button>(R.id.btnSignIn)!!.performClick()
    }

    /**
     * Walks the whole view tree depth first, since the snackbar text can sit anywhere under the
     * decor view.
     */
    private fun snackbars(v: View): List<String> =
        (if (v.id == R.id.snackbar_text) listOf((v as TextView).text.toString()) else emptyList()) +
            ((v as? ViewGroup)?.children?.flatMap { snackbars(it) }?.toList() ?: emptyList())

    @Test
    fun signsInAtTheTypedServer() {
        val url = StubServer.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val login = Steps.launch<LoginActivity>(shadowOf(splash).nextStartedActivity).get()
        login.fill("demo", "demo123", url)
        Steps.waitFor { login.isFinishing }

        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        val deviceId = DeviceIdItility.getInstance().getDeviceId()
        // The exact query string shows that the login call sent the fixed device type and this
        // device's id.
        assertTrue(StubServer.requests.contains(
            "/api/json/login?login=demo&pass=demo123&device=androidmobilev2&deviceid=$deviceId&http_status_codes=default"))
        assertTrue(CookiesStore.getInstance().getCookies().single().startsWith("sid="))
        assertEquals(listOf("demo", "demo123", url), UserStore.getInstance().run { listOf(getLogin(), getPassword(), getServer()) })
    }

    @Test
    fun reportsBadInput() {
        val url = StubServer.start()
        UserStore.getInstance().clear()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // This is the request count before the bad inputs; unchanged counts below show that those
        // inputs never reached the server.
        val seen = StubServer.requests.size

        login.fill("", "demo123", null)
        Steps.waitFor { true }
        assertEquals(login.getString(R.string.error_empty_edittext), login.findViewById<EditText>(R.id.etLogin)!!.error)
        assertEquals(seen, StubServer.requests.size)

        login.fill("demo", "demo123", url.removePrefix("http://"))
        val wrongServer = login.getString(R.string.toast_wrong_server)
        Steps.waitFor { wrongServer in snackbars(login.window.decorView) }
        assertEquals(seen, StubServer.requests.size)

        login.fill("demo", "nope", url)
        Steps.waitFor { "Wrong login or password" in snackbars(login.window.decorView) }
        // An empty saved login shows that the failed sign-in stored nothing, since the credentials
        // were cleared at the start.
        assertEquals("", UserStore.getInstance().getLogin())
        assertTrue(!login.isFinishing)
    }
}
