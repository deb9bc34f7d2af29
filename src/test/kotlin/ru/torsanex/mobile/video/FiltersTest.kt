/*
 * Drives the video tab's filter screen end to end under Robolectric and checks the result against
 * the stub server. The filter button starts FiltersActivity, and open returns its FilterFragment
 * once the fragment has a view. In each filter row, pick taps the row and confirms choices in its
 * "Select" dialog, and content reads the summary the row shows. After Apply, the finished
 * activity's result is handed back to the video activity, and the test checks the reloaded titles
 * and the decoded vod_list query. A second pass reopens the screen, clears it and reapplies,
 * expecting the unfiltered first page.
 */
package ru.torsanex.mobile.video

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.FiltersActivity
import ru.torsanex.mobile.fragment.video.FilterFragment
import ru.torsanex.mobile.fragment.video.VideoFragment
import ru.torsanex.mobile.view.FiltersButton
import stubs.server.StubServer

/** The filter screen's choices reload the library with them and mark the button; Clear resets. */
@RunWith(RobolectricTestRunner::class)
class FiltersTest {

    private fun open(video: VideoFragment): FilterFragment {
        // Tapping the filter button is what starts FiltersActivity, and Steps.started takes that
        // started activity from the video screen's activity.
        video.requireView().findViewById<View>(R.id.ibFilterVideo).performClick()
        val filters = Steps.started<FiltersActivity>(video.requireActivity())
        // The fragment is attached after the activity starts, so this waits for its view before
        // the cast below.
        Steps.waitFor { filters.fragment?.view != null }
        return filters.fragment as FilterFragment
    }

    /**
     * Each filter row holds a tvFilterContent child with its current choice as text, for example
     * "Drama, Comedy" once two genres are picked.
     */
    private fun content(f: FilterFragment, id: Int) =
        f.requireView().findViewById<View>(id).findViewById<TextView>(R.id.tvFilterContent).text.toString()

    /** Taps the filter row, waits for its dialog and checks the rows named [names]; returns all rows shown. */
    private fun pick(f: FilterFragment, id: Int, vararg names: String): List<String> {
        f.requireView().findViewById<View>(id).performClick()
        var dialog: AlertDialog? = null
        // The "Select" dialog fragment lives in the child fragment manager and its AlertDialog may
        // not exist yet, so this polls until the dialog is showing.
        Steps.waitFor {
            dialog = (f.childFragmentManager.findFragmentByTag("Select") as DialogFragment?)?.dialog as AlertDialog?
            dialog?.isShowing == true
        }
        val list = dialog!!.listView
        // Labels come from the adapter, not from child views, so every row counts, including rows
        // that are not laid out.
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Rows are found by their visible label, so callers pass display text such as "By name"
        // and not ids.
        names.forEach { list.performItemClick(null, rows.indexOf(it), 0) }
        // Waiting for the dialog fragment to go away keeps the next pick from finding this dialog
        // still attached.
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Steps.waitFor { f.childFragmentManager.findFragmentByTag("Select") == null }
        return rows
    }

    @Test
    fun appliesAndClears() {
        Steps.signedIn()
        val video = Steps.mainTab<VideoFragment>(R.id.action_video)
        val rv = video.requireView().findViewById<RecyclerView>(R.id.rvVideoList)
        val button = video.requireView().findViewById<FiltersButton>(R.id.ibFilterVideo)
        fun title(pos: Int) =
            rv.findViewHolderForAdapterPosition(pos)?.itemView?.findViewById<TextView>(R.id.tvTitle)?.text.toString()
        // Before any filter, the library shows a first page of 10 rows.
        Steps.waitFor { rv.adapter!!.itemCount == 10 }

        var f = open(video)
        assertEquals("Newest", content(f, R.id.fvSort))
        // Because pick returns every row shown, each call also checks the full option list and its
        // order.
        assertEquals(listOf("Newest", "By name", "By year", "IMDb rating", "Kinopoisk rating"), pick(f, R.id.fvSort, "By name"))
        assertEquals(listOf("Drama", "Comedy", "Thriller", "Documentary", "Animation", "Adventure"),
            pick(f, R.id.fvGenres, "Drama", "Comedy"))
        assertEquals(listOf("Film", "Series", "Cartoon"), pick(f, R.id.fvType, "Film"))
        assertEquals("2023", pick(f, R.id.fvYears, "2012")[0])
        assertEquals("8.0 - 8.9", pick(f, R.id.fvRateI, "7.0 - 7.9")[0])
        pick(f, R.id.fvRateK, "7.0 - 7.9")
        assertEquals("By name", content(f, R.id.fvSort))
        assertEquals("Drama, Comedy", content(f, R.id.fvGenres))
        assertEquals("7.0 - 7.9", content(f, R.id.fvRateK))
        f.requireView().findViewById<View>(R.id.btFiltersApply).performClick()
        // Steps.returnResult then hands the finished screen's result to the video activity, which
        // is followed by the reload awaited below.
        assertTrue(f.requireActivity().isFinishing)
        Steps.returnResult(video.requireActivity(), f.requireActivity())

        // Films of 2012, type Film, Drama or Comedy, both ratings 7.x, by name
        Steps.waitFor { rv.adapter!!.itemCount == 2 && title(1) == "The Baker's Son" }
        assertEquals("Northern Lights", title(0))
        assertTrue(button.isActive)
        // The logged request is URL-encoded, so it is decoded to make "genre[]" match instead of
        // "genre%5B%5D".
        val query = URLDecoder.decode(StubServer.requests.last { "vod_list" in it }, "UTF-8")
        // These map the choices to parameters: "By name" gives type=name, Drama and Comedy give
        // genre ids 1 and 2, Film gives vod_type 1, and "7.0 - 7.9" gives 7 for both ratings.
        listOf("type=name", "genre[]=1&genre[]=2", "vod_type[]=1", "year[]=2012", "kinopoisk[]=7", "imdb[]=7")
            .forEach { assertTrue(query, it in query) }

        // The choices show again; Clear resets them and the library loads unfiltered
        f = open(video)
        assertEquals("Film", content(f, R.id.fvType))
        // Clear resets the rows at once, before Apply, as the two checks that follow show.
        f.requireView().findViewById<View>(R.id.btFiltersClear).performClick()
        assertEquals("Newest", content(f, R.id.fvSort))
        assertEquals("All", content(f, R.id.fvYears))
        f.requireView().findViewById<View>(R.id.btFiltersApply).performClick()
        Steps.returnResult(video.requireActivity(), f.requireActivity())
        Steps.waitFor { rv.adapter!!.itemCount == 10 && title(0) == "The Clockmaker" }
        assertFalse(button.isActive)
        // With the filters cleared, the request goes back to page 1 with type=last, the value
        // paired with the "Newest" sort.
        assertTrue(StubServer.requests.last { "vod_list" in it }.contains("vod_list?page=1&type=last&http"))
    }
}
