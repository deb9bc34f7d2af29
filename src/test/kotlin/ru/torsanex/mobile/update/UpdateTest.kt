/*
 * Exercises the update offer twice. update() builds MainActivity, polls until the latest alert
 * dialog is showing and mentions 2.0.1, runs an optional hook and presses Update. The first run
 * stops StubServer in that hook, so the download fails and an error toast appears; the second
 * signs in again, lets the download finish, and checks the progress dialog and the install intent.
 * Before either run the test grants storage permission and points external storage at the parent
 * of the public Downloads folder.
 */
package ru.torsanex.mobile.update

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.widget.ProgressBar
import android.widget.TextView
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.MainActivity
import stubs.server.StubServer

/** MainActivity offers the server's newer version; Update downloads the APK and asks to install it. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /** Starts MainActivity and presses Update in the offer; gives the activity. */
    private fun update(beforeClick: () -> Unit = {}): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var offer: AlertDialog? = null
        // The offer is read again on each poll because the dialog may not exist yet; isShowing ==
        // true also fails for null.
        Steps.waitFor { offer = ShadowAlertDialog.getLatestAlertDialog(); offer?.isShowing == true }
        assertTrue(shadowOf(offer).message.contains("2.0.1"))
        // The hook runs once the offer is shown but before Update is pressed, so a stopped server
        // breaks only the download.
        beforeClick()
        offer!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return main
    }

    @Test
    fun downloadsAndInstallsTheUpdate() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // as on a device, the public Downloads folder lies in the external storage directory
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        Steps.signedIn()
        update { StubServer.stop() }
        Steps.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_update_error) }

        // A new sign-in comes before the second run; its base URL locates the APK used for the
        // comparison.
        val base = Steps.signedIn()
        val main = update()
        // peek leaves the intent in place for nextStartedActivity below.
        Steps.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Downloaded 100%", progress.findViewById<TextView>(R.id.tvDialogProgress).text.toString())
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.progressbar).progress)
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The install data is a content Uri under the app's provider authority, which the content
        // resolver opens below.
        assertEquals("ru.torsanex.mobile.provider", install.data!!.authority)
        // Byte-for-byte equality with the server's APK shows the whole file was saved.
        assertArrayEquals(URL("$base/apk/app.apk").readBytes(), app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }
}
