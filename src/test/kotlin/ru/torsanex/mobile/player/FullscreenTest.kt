package ru.torsanex.mobile.player

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.ChannelViewActivity
import ru.torsanex.mobile.activity.ExoFullscreenActivity
import ru.torsanex.mobile.fragment.ExoFragment
import ru.torsanex.mobile.storage.LocalListSettings
import ru.torsanex.mobile.utils.BundleIds

/** In-place fullscreen moves the player view into a dialog and back; the fullscreen activity plays from
 * the given position and hands back where it was, and the channel screen seeks there; a local file plays. */
@RunWith(RobolectricTestRunner::class)
class FullscreenTest {

    @Test
    fun fullscreenAndBack() {
        val base = Steps.signedIn()
        val app = RuntimeEnvironment.getApplication()
        val screen = Steps.launch<FragmentActivity>(Intent(app, ChannelViewActivity::class.java)
            .putExtra(BundleIds.CHANNEL_ID, "101").putExtra(BundleIds.CHANNEL_NAME, "First News")
            .putExtra(BundleIds.CHANNEL_LOGO, "$base/img/101.png"))
        val a = screen.get()
        val url = "$base/stream/101?fmt=" + LocalListSettings.TV_FORMAT.getSavedValue(a)
        val live = Steps.playing(a, url)

        // In place: the control moves the player view into the dialog, and again back into the player fragment.
        val view = a.findViewById<PlayerView>(R.id.pvPlayer)!!
        val home = view.parent
        view.findViewById<View>(R.id.ibFullscreen).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertSame(dialog.window!!.decorView, view.rootView)
        assertNull(a.findViewById<View>(R.id.pvPlayer))
        view.findViewById<View>(R.id.ibFullscreen).performClick()
        Steps.waitFor { !dialog.isShowing }
        assertSame(home, view.parent)
        assertSame(live, view.player)

        // The fullscreen activity, opened by a long press on the control after the live player moved to 800 ms.
        live.seekTo(800)
        view.findViewById<View>(R.id.ibFullscreen).performLongClick()
        val started = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(800L, started.getLongExtra(BundleIds.EXO_POSITION, 0))
        screen.pause().stop()
        // Where the fullscreen player starts, read as soon as its view is made.
        var from = -1L
        val fullScreen = Robolectric.buildActivity(ExoFullscreenActivity::class.java, started)
        fullScreen.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, b: Bundle?) {
                from = (f as ExoFragment).startPosition
            }
        }, false)
        val full = fullScreen.setup().get()
        assertEquals(800L, from)
        val player = Steps.playing(full, url)
        player.seekTo(300)
        full.findViewById<View>(R.id.ibFullscreen)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(full).resultCode)
        val back = shadowOf(full).resultIntent
        assertEquals(300L, back.getLongExtra(BundleIds.EXO_POSITION, 0))
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, back)
        assertEquals(300L, live.currentPosition)

        // A downloaded file plays too.
        val file = File(app.filesDir, "copy.wav").apply { writeBytes(URL(url).readBytes()) }
        val local = Steps.launch<Activity>(Intent(app, ExoFullscreenActivity::class.java)
            .putExtra(BundleIds.CHANNEL_URL, file.path).putExtra(BundleIds.IS_LOCAL_VIDEO, true)).get()
        Steps.playing(local, "file://${file.path}")
    }
}
