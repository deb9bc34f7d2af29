/*
 * Opens the channel screen for channel 101 with the archive allowed and archive format 0 saved,
 * waits for the live player, then moves the guide to yesterday and taps its first programme. The
 * archive link must use a gmt equal to the start of yesterday in the device's zone, together with
 * the saved format, both in the get_url call and in the stream request the player makes. The
 * programme box above the guide must then show the tapped row's name, start time and finish time.
 */
package ru.torsanex.mobile.player

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.ChannelViewActivity
import ru.torsanex.mobile.storage.LocalListSettings
import ru.torsanex.mobile.utils.BundleIds
import stubs.server.StubServer

/** Tapping a finished programme plays its archive URL and shows it as the current programme. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // a phone tall enough to show the guide under the player
class WatchArchiveTest {

    @Test
    fun tappedFinishedProgrammePlaysArchive() {
        val base = Steps.signedIn()
        // The format is saved before the screen opens so the archive request already uses it; the
        // checks read it back from the settings.
        LocalListSettings.ARCHIVE_FORMAT.saveValue(0)
        val a = Steps.launch<Activity>(Intent(RuntimeEnvironment.getApplication(), ChannelViewActivity::class.java)
            .putExtra(BundleIds.CHANNEL_ID, "101").putExtra(BundleIds.CHANNEL_NAME, "First News")
            .putExtra(BundleIds.CHANNEL_LOGO, "$base/img/101.png").putExtra(BundleIds.CHANNEL_HAVE_ARCHIVE, true)
            .putExtra(BundleIds.CHANNEL_PROTECTED, false)).get()
        // The live stream first, so its late answer cannot replace the archive player.
        Steps.waitTicking { a.findViewById<PlayerView>(R.id.pvPlayer)?.player != null }

        // Yesterday's guide: every programme is finished and none is selected.
        a.findViewById<View>(R.id.ibDateLeft)!!.performClick()
        val guide = a.findViewById<RecyclerView>(R.id.rvPrograms)!!
        // Waits for rows with none on the dark_sky_blue_20 background, the colour of a selected
        // row, so yesterday's list has replaced today's.
        Steps.waitTicking {
            guide.childCount > 0 && (0 until guide.childCount).none { guide.getChildAt(it).background is ColorDrawable &&
                (guide.getChildAt(it).background as ColorDrawable).color == a.getColor(R.color.dark_sky_blue_20) }
        }
        // Position 0 is the first programme of yesterday's guide.
        val row = guide.findViewHolderForAdapterPosition(0)!!.itemView
        // Reads a TextView's text as a String so values from the row and the current-programme box
        // compare equal.
        fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text.toString()
        row.performClick()

        // Midnight at the start of yesterday, in local time, as epoch seconds; in a zone at UTC+3
        // this is 10800 seconds before that day's UTC midnight.
        val gmt = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val fmt = LocalListSettings.ARCHIVE_FORMAT.getSavedValue(a)
        Steps.playing(a, "$base/stream/101?gmt=$gmt&fmt=$fmt")
        // get_url must carry the gmt and the format as stream_protocol, and the player must then
        // request the stream path exactly.
        assertTrue(StubServer.requests.any { it.startsWith("/api/json/get_url?cid=101&gmt=$gmt&stream_protocol=$fmt&") })
        assertTrue("/stream/101?gmt=$gmt&fmt=$fmt" in StubServer.requests)
        // The activity's root content view, searched for the current-programme fields.
        val box = a.findViewById<View>(android.R.id.content)!!
        assertEquals(text(row, R.id.tvEpgName), text(box, R.id.tvEpgCurrentName))
        assertEquals(text(row, R.id.tvEpgTimeStart), text(box, R.id.tvEpgCurrentTimeStart))
        assertEquals(text(row, R.id.tvEpgTimeFinish), text(box, R.id.tvEpgCurrentTimeFinish))
    }
}
