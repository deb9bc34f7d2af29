/*
 * Opens First News and steps the guide from today to yesterday, back to today, on to two days
 * ahead, and then three days ahead, where the guide is empty. Local step waits for the epg request
 * for the expected day, asks the same network service for that day's programmes, and waits until
 * the list has as many items and its visible rows show the matching slice. Every day is computed
 * from one fixed now, so each step adds whole days to the same instant.
 */
package ru.torsanex.mobile.tv

import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import stubs.server.StubServer

/** The arrows beside the date load the previous / next day's guide; an empty day says so. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp") // a phone's screen: the guide list gets room below the player
class GuideTest {

    @Test
    fun stepsThroughTheDays() {
        Steps.signedIn()
        val screen = Steps.openChannel("News", "First News")
        val rows = screen.findViewById<RecyclerView>(R.id.rvPrograms)!!
        fun text(id: Int) = screen.findViewById<TextView>(id)!!.text.toString()
        val now = System.currentTimeMillis()

        /** Clicks [arrow] (none at first) and checks the guide of the day [offset] days from today. */
        fun step(arrow: Int?, offset: Int) {
            // Only requests after the click count, so an earlier request for the same day cannot
            // satisfy the wait; the first step looks at all requests.
            val seen = if (arrow == null) 0 else StubServer.requests.size
            arrow?.let { screen.findViewById<View>(it)!!.performClick() }
            val time = now + TimeUnit.DAYS.toMillis(offset.toLong())
            // Two-digit day, month and year, the form the epg query uses.
            val day = SimpleDateFormat("ddMMyy").format(time)
            Steps.waitFor { "/api/json/epg?cid=101&day=$day&http_status_codes=default" in StubServer.requests.drop(seen) }
            // The expected names come from the app's own network service, so the guide content is
            // not written into the test.
            val programmes = AppMain.networkService.getEpgList("101", day).blockingFirst().epg.map { it.progname }
            Steps.waitFor {
                // The list may not start at its first item, so the visible rows are compared with
                // the programmes from the first visible position onward.
                val first = (rows.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                // An empty day needs only itemCount 0; otherwise laid-out rows must also match.
                rows.adapter!!.itemCount == programmes.size && (programmes.isEmpty() || rows.childCount > 0 &&
                    rows.children.map { it.findViewById<TextView>(R.id.tvEpgName).text.toString() }.toList() ==
                    programmes.subList(first, first + rows.childCount))
            }
            assertEquals(SimpleDateFormat("dd.MM.yyyy").format(time), text(R.id.tvEpgDate))
            assertEquals(SimpleDateFormat("EEEE").format(time), text(R.id.tvEpgDay))
            // The not-found view is visible exactly when the day has no programmes.
            assertEquals(programmes.isEmpty(), screen.findViewById<View>(R.id.rvNotFound)!!.visibility == View.VISIBLE)
        }

        step(null, 0)
        step(R.id.ibDateLeft, -1)
        // Offsets 0, 1 and 2 after yesterday: each right arrow moves one day forward.
        for (offset in 0..2) step(R.id.ibDateRight, offset)
        // the stand-in's guide reaches two days ahead
        step(R.id.ibDateRight, 3)
        assertEquals(screen.getString(R.string.text_no_epg), text(R.id.tvNotFound))
        assertTrue(rows.adapter!!.itemCount == 0)
    }
}
