/*
 * Follows one favourites list from the video library through FavoritesListVideoActivity and
 * VideoDetailsActivity and back. StubServer.favourites is the server-side set, checked after each
 * change; the favourites activity's result intent collects removed ids under DELETED_FAV_LIST in
 * removal order. Steps.returnResult hands a finished activity's result to the activity that
 * started it: details report an unstar to the list this way, and the list reports its removals to
 * the library. The helpers reach rows by adapter position, so a row must be laid out before it is
 * read.
 */
package ru.torsanex.mobile.video

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.FavoritesListVideoActivity
import ru.torsanex.mobile.activity.VideoDetailsActivity
import ru.torsanex.mobile.fragment.video.VideoFragment
import ru.torsanex.mobile.utils.BundleIds
import stubs.server.StubServer

/** The favourites screen lists `vod_favlist`, removes, opens details and reports removals to the library. */
@RunWith(RobolectricTestRunner::class)
class FavouritesTest {

    private fun row(rv: RecyclerView, pos: Int) = rv.findViewHolderForAdapterPosition(pos)?.itemView
    /**
     * A missing row yields the text "null" rather than throwing, so the title can be polled inside
     * a wait.
     */
    private fun title(rv: RecyclerView, pos: Int) = row(rv, pos)?.findViewById<TextView>(R.id.tvTitle)?.text.toString()
    /**
     * Unlike title, this throws when the row is absent, so it is called only after a wait has
     * found the row.
     */
    private fun star(rv: RecyclerView, pos: Int) = row(rv, pos)!!.findViewById<View>(R.id.btFavoriteVideoOnOff)

    @Test
    fun listsRemovesAndReportsBack() {
        Steps.signedIn()
        val video = Steps.mainTab<VideoFragment>(R.id.action_video)
        val lib = video.requireView().findViewById<RecyclerView>(R.id.rvVideoList)
        Steps.waitFor { title(lib, 0) == "The Clockmaker" }
        // Starring the first library film adds 25 to the server set beside 3 and 12.
        star(lib, 0).performClick()
        Steps.waitFor { StubServer.favourites == setOf("3", "12", "25") }

        video.requireView().findViewById<View>(R.id.fabFav).performClick()
        val favs = Steps.started<FavoritesListVideoActivity>(video.requireActivity())
        Steps.waitFor { (favs.fragment?.view?.findViewById<RecyclerView>(R.id.rvVideoList)?.adapter?.itemCount ?: 0) > 0 }
        val root = favs.fragment!!.requireView()
        val rv = root.findViewById<RecyclerView>(R.id.rvVideoList)
        // The newly starred film appears third, after Laughing Matters and Robot Kitchen.
        Steps.waitFor { title(rv, 2) == "The Clockmaker" }
        assertEquals(listOf("Laughing Matters", "Robot Kitchen"), listOf(title(rv, 0), title(rv, 1)))

        // Two stars tapped before the first answer is shown: each answer removes its own film
        star(rv, 0).performClick()
        Steps.waitAnswered { "3" !in StubServer.favourites }
        star(rv, 1).performClick()
        Steps.waitAnswered { "12" !in StubServer.favourites }
        // Only The Clockmaker is left once both removals are shown.
        Steps.waitFor { rv.adapter!!.itemCount == 1 }
        assertEquals(setOf("25"), StubServer.favourites)
        // Removals are listed in the order tapped, 3 then 12.
        assertEquals(listOf("3", "12"), shadowOf(favs).resultIntent.getStringArrayListExtra(BundleIds.DELETED_FAV_LIST))

        // Details opened from here unstar the film: the list drops it and adds it to the removals
        Steps.waitFor { title(rv, 0) == "The Clockmaker" }
        row(rv, 0)!!.performClick()
        val details = Steps.started<VideoDetailsActivity>(favs)
        // The details screen receives the film's id as a string extra.
        assertEquals("25", details.intent.getStringExtra(BundleIds.VIDEO_ID))
        Steps.waitFor { details.findViewById<View>(R.id.menuFav)?.isShown == true }
        details.findViewById<View>(R.id.menuFav)!!.performClick()
        // The unstar sets a result on details, which returnResult then delivers to the list.
        Steps.waitFor { shadowOf(details).resultIntent != null }
        Steps.returnResult(favs, details)
        // Once the list is empty, the not-found view shows its favourites text.
        Steps.waitFor { root.findViewById<View>(R.id.rvNotFound).visibility == View.VISIBLE }
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(emptySet<String>(), StubServer.favourites)
        assertEquals("No favourites yet", root.findViewById<TextView>(R.id.tvNotFound).text.toString())
        val deleted = shadowOf(favs).resultIntent.getStringArrayListExtra(BundleIds.DELETED_FAV_LIST)
        // 25 is appended after the two earlier removals, so the result holds all three.
        assertEquals(listOf("3", "12", "25"), deleted)

        // Back in the library the removed film's star goes off
        Steps.returnResult(video.requireActivity(), favs)
        // The library star switches to the default icon once the removal list reaches it.
        Steps.waitFor { Steps.imageRes(star(lib, 0)) == R.drawable.ic_favourite_default }
        assertFalse("25" in StubServer.favourites)
    }
}
