/*
 * Shows one video's details in tabs and lets the user add or remove it from favourites through a
 * toolbar item. When the view is created, the tab strip is linked to the pager and the details are
 * requested by the id passed in the arguments. If the reply has a film, it is stored in `film`,
 * the menu is rebuilt, the title is set and the pager gets an adapter built from that film. The
 * favourite item stays hidden while `film` is null. Tapping it sends an add or delete request,
 * then flips `favorites` locally, redraws the icon and stores the new state and id as the activity
 * result.
 */
package ru.torsanex.mobile.fragment.video

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.adapters.VideoDetailsFragmentAdapter
import ru.torsanex.mobile.fragment.base.SundukToolbarFragment
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.pojo.VideoDetails
import ru.torsanex.mobile.utils.BundleIds.Companion.VIDEO_ID
import ru.torsanex.mobile.utils.BundleIds.Companion.VIDEO_IS_FAV

class VideoDetailsTabFragment: SundukToolbarFragment() {

    companion object {

        /**
         * The id must be supplied here, because `videoId` reads it with `!!` and throws if the
         * argument is missing.
         */
        fun newInstance(id: String): VideoDetailsTabFragment {
            return VideoDetailsTabFragment().apply {
                arguments = bundleOf(VIDEO_ID to id)
            }
        }

    }

    /**
     * Stays null until the info reply arrives; the menu and the favourite click both treat null as
     * "not loaded yet".
     */
    var film: VideoDetails? = null
    val videoId by lazy { arguments!!.getString(VIDEO_ID)!! }

    override fun getLayoutId(): Int = R.layout.fragment_video_details_tab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not be
        // called, so the favourite item would never appear.
        setHasOptionsMenu(true)
        hasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pager has no adapter yet, so no tabs show until updateUi sets one after the reply.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPager))
        getVideoInfo()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_fav, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // While details are still loading the item is hidden, so the favourite state cannot be
        // toggled before `film.id` is known.
        film?.let { film ->
            menu.findItem(R.id.menuFav).isVisible = true
            menu.findItem(R.id.menuFav).setIcon(
                if (film.isFavorite()) R.drawable.ic_favourite_active
                else R.drawable.ic_favourite_default
            ) ?: run {
                menu.findItem(R.id.menuFav).isVisible = false
            }
        } ?: run {
            menu.findItem(R.id.menuFav).isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menuFav -> {
            onFavClick()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun onFavClick() {
        val film = film ?: return

        if (film.isFavorite()) {
            // The local flag, icon and result change only inside the handleApi callback, never
            // before the request is sent.
            handleApi(AppMain.networkService.vodDelFav(film.id), this) {
                film.favorites = "0"
                // Rebuilding the menu runs onPrepareOptionsMenu again, which swaps the icon to
                // match the new `favorites` value.
                activity?.invalidateOptionsMenu()
                setActivityResult(false)
            }
        } else {
            handleApi(AppMain.networkService.vodAddFav(film.id), this) {
                film.favorites = "1"
                activity?.invalidateOptionsMenu()
                setActivityResult(true)
            }
        }
    }

    // Reports the new favourite state of the video back to the calling activity
    private fun setActivityResult(result: Boolean) {
        // Each toggle overwrites the previous result, so the caller receives only the last state;
        // for example, add then delete leaves `VIDEO_IS_FAV` false.
        activity?.setResult(AppCompatActivity.RESULT_OK, Intent().apply {
            putExtra(VIDEO_IS_FAV, result)
            putExtra(VIDEO_ID, videoId)
        })
    }

    private fun getVideoInfo() {
        handleApi(AppMain.networkService.vodInfo(videoId), this) {
            // A reply without a film leaves `film` null, so the menu stays hidden and the pager
            // stays empty.
            it.film?.let { film ->
                this.film = film
                activity?.invalidateOptionsMenu()
                setTitle(film.name)
                updateUi(film)
            }
        }
    }

    private fun updateUi(film: VideoDetails) {
        // The adapter uses `childFragmentManager`, so the tab pages are nested inside this
        // fragment; each call replaces the adapter with a new one.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = VideoDetailsFragmentAdapter(context, childFragmentManager, film)
    }
}
