package ru.torsanex.mobile.video

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.fragment.video.VideoFragment
import stubs.server.StubServer

/** The Video tab pages `vod_list` at the end of the list, searches and clears, stars rows, shows "not found". */
@RunWith(RobolectricTestRunner::class)
class VideoLibraryTest {

    @Test
    fun pagesSearchesAndStars() {
        Steps.signedIn()
        val tab = Steps.mainTab<VideoFragment>(R.id.action_video)
        val root = tab.requireView()
        val rv = root.findViewById<RecyclerView>(R.id.rvVideoList)
        fun row(pos: Int) = rv.findViewHolderForAdapterPosition(pos)?.itemView
        fun title(pos: Int) = row(pos)?.findViewById<TextView>(R.id.tvTitle)?.text.toString()
        fun star(pos: Int) = Steps.imageRes(row(pos)!!.findViewById(R.id.btFavoriteVideoOnOff))
        val search = root.findViewById<EditText>(R.id.etVideoSearch)
        fun find(text: String) {
            search.setText(text)
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        Steps.waitFor { title(0) == "The Clockmaker" }
        assertEquals(10, rv.adapter!!.itemCount)

        // Scrolling to the end asks for page 2, whose rows are appended
        rv.smoothScrollToPosition(9)
        Steps.waitFor { rv.adapter!!.itemCount == 20 }
        assertTrue(StubServer.requests.any { it.contains("vod_list?page=2&type=last") })

        find("robot")
        Steps.waitFor { title(0) == "Robot Kitchen" }
        assertEquals(1, rv.adapter!!.itemCount)
        assertTrue(StubServer.requests.last { "vod_list" in it }.contains("query=robot"))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.ibClearTextSearch).visibility)

        // Robot Kitchen (12) is a favourite: its star removes it, a second tap adds it back
        assertEquals(R.drawable.ic_favourite_active, star(0))
        row(0)!!.findViewById<View>(R.id.btFavoriteVideoOnOff).performClick()
        Steps.waitFor { star(0) == R.drawable.ic_favourite_default }
        assertFalse("12" in StubServer.favourites)
        row(0)!!.findViewById<View>(R.id.btFavoriteVideoOnOff).performClick()
        Steps.waitFor { star(0) == R.drawable.ic_favourite_active }
        assertTrue("12" in StubServer.favourites)

        root.findViewById<View>(R.id.ibClearTextSearch).performClick()
        Steps.waitFor { rv.adapter!!.itemCount == 10 }
        assertEquals("", search.text.toString())
        assertEquals(View.GONE, root.findViewById<View>(R.id.ibClearTextSearch).visibility)

        // A star answered after a new search began is no error
        val favourites = StubServer.favourites
        row(1)!!.findViewById<View>(R.id.btFavoriteVideoOnOff).performClick()
        Steps.waitAnswered { StubServer.favourites != favourites }
        find("robot")
        Steps.waitFor { title(0) == "Robot Kitchen" }
        assertEquals(1, rv.adapter!!.itemCount)
        assertNull(Steps.snackbar(tab.requireActivity()))

        // A scroll that settles and is stopped with the last row in view asks for the next page once
        rv.smoothScrollBy(0, 1)
        rv.stopScroll()
        fun nextPages() = StubServer.requests.filter { "robot" in it && "page=1" !in it }
        Steps.waitFor { nextPages().isNotEmpty() }

        find("no such film")
        Steps.waitFor { root.findViewById<View>(R.id.rvNotFound).visibility == View.VISIBLE }
        assertEquals(0, rv.adapter!!.itemCount)
        assertTrue(nextPages().single().contains("page=2"))
    }
}
