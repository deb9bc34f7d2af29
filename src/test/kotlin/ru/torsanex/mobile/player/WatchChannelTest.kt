/*
 * Drives MainActivity under Robolectric against StubServer: after Steps.signedIn it waits for the
 * category list, opens the first entry, taps the row at position 1 and runs the activity that tap
 * started. It then checks that the played URL came from a get_url request with the saved TV
 * format, that the channel name and logo carried over, and that the guide marks the programme
 * running at the current clock hour. Steps.waitTicking polls throughout because lists and images
 * fill asynchronously. The final part compares Fetch listener snapshots taken before and after a
 * background round trip.
 */
package ru.torsanex.mobile.player

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.MainActivity
import ru.torsanex.mobile.storage.LocalListSettings
import stubs.server.StubServer

/** Tapping a channel opens its screen with today's guide and plays the live URL from get_url. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // a phone tall enough to show the guide under the player
class WatchChannelTest {

    @Test
    fun tappedChannelShowsGuideAndPlays() {
        val base = Steps.signedIn()
        // Index 0 is stored before MainActivity starts, and the format is later read back rather
        // than assumed, so the expected URL follows whatever index 0 stands for.
        LocalListSettings.TV_FORMAT.saveValue(0)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The elvis makes a list that is not yet inflated count as empty, so the wait keeps
        // polling instead of throwing; it binds before the > comparison.
        Steps.waitTicking { main.findViewById<RecyclerView>(R.id.rvCategories)?.childCount ?: 0 > 0 }
        val channels = main.findViewById<RecyclerView>(R.id.rvCategories)!!
        // The wait below holds until position 1 is a channel row, recognised by having
        // tvChannelName.
        channels.getChildAt(0).performClick()
        Steps.waitTicking { channels.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<View>(R.id.tvChannelName) != null }
        val row = channels.findViewHolderForAdapterPosition(1)!!.itemView
        val name = row.findViewById<TextView>(R.id.tvChannelName).text.toString()
        row.performClick()
        // Robolectric only records the intent the tap started; Steps.launch is given that intent
        // to obtain the running activity.
        val a = Steps.launch<Activity>(shadowOf(main).nextStartedActivity).get()

        // Read through the player activity, so the expected URL uses the same stored value the
        // player sent.
        val fmt = LocalListSettings.TV_FORMAT.getSavedValue(a)
        Steps.playing(a, "$base/stream/101?fmt=$fmt")
        // The prefix fixes cid and stream_protocol as the first two parameters; the trailing &
        // lets further parameters follow.
        assertTrue(StubServer.requests.any { it.startsWith("/api/json/get_url?cid=101&stream_protocol=$fmt&") })
        // A request to the stream path shows the player fetched the URL it was given.
        assertTrue("/stream/101?fmt=$fmt" in StubServer.requests)
        assertEquals(name, a.findViewById<TextView>(R.id.tvChannelName)!!.text)
        // The logo counts as loaded only once its drawable is a BitmapDrawable.
        Steps.waitTicking { a.findViewById<ImageView>(R.id.ivChannelLogo)!!.drawable is BitmapDrawable }

        // The stand-in's guide has two-hour programmes from midnight: the one running now is selected and shown.
        val h = LocalTime.now().hour / 2 * 2
        // h rounds the hour down to an even number, e.g. at 15:40 it is 14, so the current
        // programme runs from 14:00 to 16:00.
        val guide = a.findViewById<RecyclerView>(R.id.rvPrograms)!!
        Steps.waitTicking { guide.childCount > 0 }
        // Twelve two-hour slots cover the whole day.
        assertEquals(12, guide.adapter!!.itemCount)
        // Reads a TextView of the player screen by id; !! fails the test if the layout lacks it.
        fun text(v: Activity, id: Int) = v.findViewById<TextView>(id)!!.text.toString()
        // single() fails if no visible row, or more than one, starts at h:00, so the current row
        // must be laid out; the tall-screen qualifier gives it room.
        val current = (0 until guide.childCount).map { guide.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvEpgTimeStart).text == "%02d:00".format(h) }
        // The current programme is told apart by its row background colour.
        assertEquals(a.getColor(R.color.dark_sky_blue_20), (current.background as ColorDrawable).color)
        assertEquals(current.findViewById<TextView>(R.id.tvEpgName).text, text(a, R.id.tvEpgCurrentName))
        assertEquals("%02d:00".format(h), text(a, R.id.tvEpgCurrentTimeStart))
        // % 24 wraps the last slot: h = 22 ends at 00:00, not 24:00.
        assertEquals("%02d:00".format((h + 2) % 24), text(a, R.id.tvEpgCurrentTimeFinish))

        // Leaving the app and coming back keeps a single download listener for the screen
        val listeners = Steps.fetchListeners()
        Steps.backgroundAndBack()
        assertEquals(listeners, Steps.fetchListeners())
    }
}
