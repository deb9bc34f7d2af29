package ru.torsanex.mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.torsanex.mobile.activity.ChannelViewActivity
import ru.torsanex.mobile.activity.MainActivity
import ru.torsanex.mobile.storage.UserStore
import ru.torsanex.mobile.utils.DeviceIdItility
import stubs.server.StubServer

/** Shared steps of the tests: the stand-in server, a saved login, and waiting for async work. */
object Steps {

    /** Runs the main looper until [done] holds; background work (Rx io, downloads) gets real time. */
    fun waitFor(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Signs in at the stand-in as the login screen does (custom server, the app's own login call): a live session
     * with the server's cookie, and the login saved.
     */
    fun signedIn(): String {
        val url = StubServer.start()
        UserStore.getInstance().setServer(url)
        AppMain.reInitRetrofit()
        AppMain.networkService.loginClient("demo", "demo123", "androidmobilev2", DeviceIdItility.getInstance().getDeviceId())
            .blockingFirst()
        UserStore.getInstance().setLogin("demo")
        UserStore.getInstance().setPassword("demo123")
        return url
    }

    /** Waits until [done] holds and an answer waits on the main looper, which does not run meanwhile. */
    fun waitAnswered(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() || shadowOf(Looper.getMainLooper()).isIdle) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private lateinit var launched: ActivityController<*>

    /** Starts the activity that [intent] names, as the system would. */
    fun <T : Activity> launch(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().also { launched = it }
    }

    /** Sends the activity that [launch] started last to the background and back, twice, as a user switching apps. */
    fun backgroundAndBack() = repeat(2) { launched.pause().stop().restart().start().resume() }

    /** How many listeners the app's download manager holds. */
    fun fetchListeners(): Int =
        (AppMain.fetch.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(AppMain.fetch) as Set<*>).size

    /** Opens MainActivity, taps the bottom navigation item [tabId] and returns the tab's fragment once it has a view. */
    inline fun <reified T : Fragment> mainTab(tabId: Int): T {
        val main = launch<MainActivity>(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).get()
        waitFor { main.findViewById<View>(tabId) != null }
        main.findViewById<View>(tabId)!!.performClick()
        var tab: T? = null
        waitFor {
            tab = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<T>().firstOrNull()
            tab?.view != null
        }
        return tab!!
    }

    /** Starts the activity that [caller] last started for a result. */
    fun <T : Activity> started(caller: Activity): T = launch<T>(shadowOf(caller).nextStartedActivityForResult.intent).get()

    /** Hands the result that [callee] set back to [caller], which started it for a result. */
    fun returnResult(caller: Activity, callee: Activity) =
        shadowOf(caller).receiveResult(callee.intent, shadowOf(callee).resultCode, shadowOf(callee).resultIntent)

    /** The drawable resource an ImageView shows. */
    fun imageRes(view: View): Int = shadowOf((view as ImageView).drawable).createdFromResId

    /** Like [waitFor], but the clock runs too, so delayed work gets its turn (ExoPlayer's playback loop). */
    fun waitTicking(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** Waits until [activity]'s player view shows a player that loaded [uri] and plays it (or played it to the end). */
    fun playing(activity: Activity, uri: String): Player {
        var p: Player? = null
        waitTicking {
            p = activity.findViewById<PlayerView>(R.id.pvPlayer)?.player
            p?.currentMediaItem?.playbackProperties?.uri.toString() == uri &&
                (p!!.isPlaying || p!!.playbackState == Player.STATE_ENDED)
        }
        return p!!
    }

    /** Opens MainActivity (TV tab) and waits until the channel list shows its groups. */
    fun channelList(): RecyclerView {
        val main = launch<MainActivity>(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).get()
        val list = main.findViewById<RecyclerView>(R.id.rvCategories)!!
        waitFor { list.childCount > 0 }
        return list
    }

    /** The shown row of [list] whose view [id] has [text]. */
    fun row(list: RecyclerView, id: Int, text: String): View? =
        list.children.find { it.findViewById<TextView>(id)?.text?.toString() == text }

    /** Taps the [group] folder and then the [channel] row, and starts the screen the app asked for. */
    fun openChannel(group: String, channel: String): ChannelViewActivity {
        val list = channelList()
        row(list, R.id.tvGroupName, group)!!.performClick()
        waitFor { row(list, R.id.tvChannelName, channel) != null }
        row(list, R.id.tvChannelName, channel)!!.performClick()
        return launch<ChannelViewActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).get()
    }

    /** Waits until the dialog fragment [tag] of [fm] shows, and gives its dialog. */
    fun dialog(fm: FragmentManager, tag: String): android.app.AlertDialog {
        waitFor { (fm.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        return (fm.findFragmentByTag(tag) as DialogFragment).dialog as android.app.AlertDialog
    }

    /** The text of the snackbar shown in [activity]; lets 300 ms of the main looper's clock pass, so snackbars come and go. */
    fun snackbar(activity: Activity): String? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
    }
}
