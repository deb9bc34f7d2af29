/*
 * Starts SpeedTestActivity after sign-in and runs the measurement twice through local rows(),
 * which presses Start, waits until Start is enabled again and returns the first six list rows. The
 * first run expects every row to show a speed, a time and full progress, then takes the fastest
 * entry from the fragment's list, checks that the offer dialog names it and that Set stores its ip
 * as the stream server. The second run stops StubServer first, so every row's time reads Error.
 */
package ru.torsanex.mobile.settings

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.SpeedTestActivity
import ru.torsanex.mobile.fragment.settings.SpeedTestFragment
import stubs.server.StubServer

/** The six speed-test servers are measured in turn, failures marked; Set saves the best as stream server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // all six rows on screen
class SpeedTestTest {

    @Test
    fun measuresTheServersAndSetsTheBest() {
        Steps.signedIn()
        val a = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
        val start = a.findViewById<View>(R.id.btnStart)!!
        fun rows(): List<View> {
            start.performClick()
            // Start is disabled while the measurements run, so its return to enabled marks the
            // end; the larger limit allows for six servers measured in turn.
            Steps.waitFor(180_000) { start.isEnabled }
            val list = a.findViewById<RecyclerView>(R.id.rvServers)!!
            // findViewHolderForAdapterPosition needs each row laid out, which the tall-screen
            // qualifier provides; !! fails if one is off screen.
            return (0 until 6).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

        rows().forEach {
            assertTrue(it.text(R.id.tvSpeed).endsWith(" Mbit/s") && it.text(R.id.tvTime).endsWith(" s"))
            assertEquals(100, it.findViewById<ProgressBar>(R.id.pbProgress).progress)
        }
        // maxBy picks the highest speedInBits; the row checks above show that every entry was
        // measured.
        val best = (a.fragment as SpeedTestFragment).list.maxBy { it.speedInBits!! }.serverData!!
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The offer names the best server by name, while the server records its ip.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(best.name))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Steps.waitFor { StubServer.setting("stream_server") == best.ip }

        StubServer.stop()
        rows().forEach { assertEquals("Error", it.text(R.id.tvTime)) }
    }
}
