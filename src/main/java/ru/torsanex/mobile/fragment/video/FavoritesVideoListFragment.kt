/*
 * Shows the user's favourite videos in a grid and tells the hosting activity which ones were
 * removed. The list field backs the adapter and is edited in place, and each removal is notified
 * to the adapter by position. listEdit collects the ids of every removed video and is set as the
 * activity result after each change. A removal comes either from the adapter's delete callback,
 * which asks the server to unfavourite the item, or from VideoDetailsActivity reporting that the
 * opened video is no longer a favourite.
 */
package ru.torsanex.mobile.fragment.video

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.android.synthetic.main.fragment_favorite_video.*
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.VideoDetailsActivity
import ru.torsanex.mobile.adapters.VideoListAdapter
import ru.torsanex.mobile.adapters.items.VideoItem
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.utils.BundleIds

class FavoritesVideoListFragment : SundukFragment() {

    var adapter: VideoListAdapter? = null
    override fun getLayoutId(): Int =
        R.layout.fragment_favorite_video
    /**
     * Links the details activity started on item click to the check in onActivityResult.
     */
    val REQUEST_CODE_FAV_CHANGE = 104


    var list = mutableListOf<VideoItem>()
    var listEdit = arrayListOf<String>()
    var gridLayoutManager: GridLayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first callback opens the details screen for a result, and the second removes the
        // item from favourites on the server.
        adapter = VideoListAdapter({ item, _ ->
            val intent = Intent(context, VideoDetailsActivity::class.java)
            intent.putExtra(BundleIds.VIDEO_ID, item.id)
            startActivityForResult(intent,REQUEST_CODE_FAV_CHANGE)
        }, { itemFavorite, posFavorite ->
            handleApi(
                AppMain.networkService.vodDelFav(itemFavorite.id.toString()),this
            ) {
                listEdit.add(itemFavorite.id.toString())
                // The position is looked up once the server confirms the delete, as earlier
                // removals may have moved the item.
                val position = list.indexOf(itemFavorite)
                if (position >= 0) {
                    list.removeAt(position)
                    adapter?.notifyItemRemoved(position)
                }
                // The whole accumulated id list is sent each time, so the latest result covers
                // every removal so far.
                activity?.setResult(Activity.RESULT_OK, Intent().apply{putStringArrayListExtra(BundleIds.DELETED_FAV_LIST, listEdit)})
                checkEmpty()
            }
        })
        // Passes the list object itself, which getVideo refills and the removals edit directly.
        adapter?.submitList(list)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gridLayoutManager =
            GridLayoutManager(context, resources.getInteger(R.integer.video_span))
        rvVideoList.layoutManager = gridLayoutManager
        getVideo()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_FAV_CHANGE && resultCode == Activity.RESULT_OK) {
            // A missing extra counts as not favourite, so any OK result that carries an id removes
            // that video here.
            val isFav = data?.getBooleanExtra(BundleIds.VIDEO_IS_FAV, false) ?: false
            val id = data?.getStringExtra(BundleIds.VIDEO_ID)
            if (!isFav && id != null) {
                listEdit.add(id)
                val item = list.find { it.id == id }
                if (item != null) {
                    // The index is taken before removal so the adapter is told the item's old
                    // position.
                    val position = list.indexOf(item)
                    list.remove(item)
                    adapter?.notifyItemRemoved(position)
                    activity?.setResult(Activity.RESULT_OK, Intent().apply{putStringArrayListExtra(BundleIds.DELETED_FAV_LIST, listEdit)})
                }
            }
            checkEmpty()
        }
    }

    private fun getVideo() {
        rvNotFound.visibility = View.GONE
        handleApi(
            AppMain.networkService.getFavoriteList(), this
        ) {
            // Clearing first keeps a repeated load from duplicating entries.
            list.clear()
            it.rows.forEach { list.add(VideoItem(it.name, it.poster_url, it.id, true)) }
            // The adapter is attached only once data has arrived.
            rvVideoList.adapter = adapter
            checkEmpty()
        }
    }


    private fun checkEmpty(){
        tvNotFound.text =  resources.getText(R.string.text_not_found_favorite)
        rvNotFound.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Captured before the span count changes, so the same item, say position 7, is scrolled
        // back into view afterwards.
        val firstVisible = gridLayoutManager?.findFirstVisibleItemPosition()
        gridLayoutManager?.spanCount = resources.getInteger(R.integer.video_span)
        // Re-attach the adapter so the new span count is applied, then restore the scroll position
        rvVideoList.adapter = adapter
        // Posting defers the second attach and the scroll until the view has handled the first
        // change.
        rvVideoList.post {
            rvVideoList.adapter = adapter
            if(firstVisible != null) gridLayoutManager?.scrollToPosition(firstVisible)
        }
    }
}
