/*
 * Opens a film's details from the library and checks them. A search narrows the list to one film,
 * and tapping that row starts VideoDetailsActivity. The test reads the Info tab's fields, rating
 * colours and poster, then the single row on the Files tab. Next it taps the toolbar star, waits
 * for the stub server to record the favourite and hands the result intent back so the library
 * row's star turns active. Finally it asks for the file's URL and opens the screen again to see
 * the file no longer in bold.
 */
package ru.torsanex.mobile.video

import android.graphics.Typeface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.VideoDetailsActivity
import ru.torsanex.mobile.fragment.video.VideoFilesFragment
import ru.torsanex.mobile.fragment.video.VideoFragment
import ru.torsanex.mobile.fragment.video.VideoInfoFragment
import ru.torsanex.mobile.utils.BundleIds
import stubs.server.StubServer

/** A tapped video opens its `vod_info` details: Info and Files tabs, and the menu star. */
@RunWith(RobolectricTestRunner::class)
class VideoDetailsTest {

    /**
     * The text is read as a String so that assertEquals compares it with string literals.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun showsInfoFilesAndStar() {
        Steps.signedIn()
        val video = Steps.mainTab<VideoFragment>(R.id.action_video)
        val lib = video.requireView().findViewById<RecyclerView>(R.id.rvVideoList)
        val search = video.requireView().findViewById<EditText>(R.id.etVideoSearch)
        // A search instead of scrolling puts the film at adapter position 0, which row() relies
        // on.
        search.setText("Grandpa")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        fun row() = lib.findViewHolderForAdapterPosition(0)?.itemView
        // The search result arrives asynchronously, so this waits on the first row's title.
        Steps.waitFor { row()?.findViewById<TextView>(R.id.tvTitle)?.text == "Grandpa's Garden" }

        fun details(): VideoDetailsActivity {
            // Each call taps the row again and starts a new details activity, which is how the
            // final check gets a fresh screen.
            row()!!.performClick()
            val d = Steps.started<VideoDetailsActivity>(video.requireActivity())
            // Waiting until a VideoFilesFragment child has a view ensures the details fragment's
            // children exist before the tabs are read.
            Steps.waitFor { d.fragment?.childFragmentManager?.fragments?.any { it is VideoFilesFragment && it.view != null } == true }
            return d
        }
        fun files(d: VideoDetailsActivity): TextView {
            // Tab 1 is Files and tab 0 is Info.
            d.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view.performClick()
            // isShown is true only when the view and all its ancestors are visible, so this waits
            // until the Files page is actually on screen.
            Steps.waitFor { d.findViewById<View>(R.id.tvFileName)?.isShown == true }
            return d.findViewById(R.id.tvFileName)!!
        }

        val d = details()
        // The lookup starts at the toolbar so its own tvTitle is read.
        assertEquals("Grandpa's Garden", text(d.findViewById(R.id.toolbar)!!, R.id.tvTitle))
        val info = d.fragment!!.childFragmentManager.fragments.first { it is VideoInfoFragment }.requireView()
        assertEquals("Grandpa's Garden (2015)", text(info, R.id.tvNameOrig))
        assertEquals("Poland, 01:10", text(info, R.id.tvCountry))
        assertEquals("Comedy, Animation", text(info, R.id.tvGenre))
        assertEquals("Vegetables hold a secret meeting every night.", text(info, R.id.tvDescription))
        assertEquals("Voices: Adam Kot", text(info, R.id.tvActors))
        assertEquals("Piotr Nowak", text(info, R.id.tvDirectors))
        assertEquals("Ogrod", text(info, R.id.tvStudio))
        // IMDb 6.7 is between 5 and 7, Kinopoisk 7.2 is 7 or more
        assertEquals("6.7", text(info, R.id.tvImdb))
        // The colours are compared as resolved ints because currentTextColor holds the applied
        // colour, not a resource id.
        assertEquals(ContextCompat.getColor(d, R.color.geyish_brown_60), info.findViewById<TextView>(R.id.tvImdb).currentTextColor)
        assertEquals(ContextCompat.getColor(d, R.color.weird_green), info.findViewById<TextView>(R.id.tvKinopoisk).currentTextColor)
        // The grey placeholder stays until the poster loads, so any other drawable means loading
        // finished.
        Steps.waitFor { Steps.imageRes(info.findViewById(R.id.ivPoster)) != R.drawable.sunduk_placeholder_gray }

        // One file: the film's name, its format, its length, bold while not viewed
        val name = files(d)
        assertEquals("Grandpa's Garden", name.text.toString())
        // A format the app has no name for is shown as the server gives it
        assertEquals("SD, uhd", text(d.window.decorView, R.id.tvFileFormat))
        assertEquals("01:10", text(d.window.decorView, R.id.tvFileDuration))
        assertEquals(Typeface.BOLD, name.typeface.style)

        // The star adds the favourite and reports it back to the library's row
        val menu = d.findViewById<Toolbar>(R.id.toolbar)!!.menu
        // shadowOf on the drawable gives the resource it was created from, which shows which star
        // the menu shows.
        assertEquals(R.drawable.ic_favourite_default, shadowOf(menu.findItem(R.id.menuFav).icon).createdFromResId)
        d.findViewById<View>(R.id.menuFav)!!.performClick()
        // The test waits twice: first for the server's favourites to include id 18, then for the
        // menu icon to switch to the active star.
        Steps.waitFor { "18" in StubServer.favourites }
        Steps.waitFor { shadowOf(menu.findItem(R.id.menuFav).icon).createdFromResId == R.drawable.ic_favourite_active }
        // The result intent carries the video id and its new favourite flag, and these decide the
        // library row's star after returnResult.
        assertEquals("18", shadowOf(d).resultIntent.getStringExtra(BundleIds.VIDEO_ID))
        assertTrue(shadowOf(d).resultIntent.getBooleanExtra(BundleIds.VIDEO_IS_FAV, false))
        Steps.returnResult(video.requireActivity(), d)
        Steps.waitFor { Steps.imageRes(row()!!.findViewById(R.id.btFavoriteVideoOnOff)) == R.drawable.ic_favourite_active }

        // Once its URL was asked for, the file shows as viewed
        AppMain.networkService.vodUrl("1801").blockingFirst()
        // A new details screen is opened because the earlier one was handed back as finished.
        assertEquals(Typeface.NORMAL, files(details()).typeface.style)
    }
}
