/*
 * Shows a paged grid of videos from the network service, with search, filters and favourite
 * toggling. Each request combines dataMap with the shared AppMain.currentFilters, and the rows
 * that come back are appended to list, which the adapter received once in onCreate. Before a
 * search, a cleared search or new filters load a fresh first page, clearListParams resets the
 * query, the rows, page and loading. Results from the details, filters and favourites screens
 * arrive in onActivityResult, told apart by request code, and update the star on matching rows in
 * place.
 */
package ru.torsanex.mobile.fragment.video

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_video.*

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.FavoritesListVideoActivity
import ru.torsanex.mobile.activity.FiltersActivity
import ru.torsanex.mobile.activity.VideoDetailsActivity
import ru.torsanex.mobile.adapters.VideoListAdapter
import ru.torsanex.mobile.adapters.items.VideoItem
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.utils.BundleIds

class VideoFragment : SundukFragment() {
    /**
     * These request codes are the only way onActivityResult tells the three child screens' results
     * apart, so each must stay distinct.
     */
    val REQUEST_CODE_FILTERS = 101
    val REQUEST_CODE_FAV_LIST_CHANGE = 102
    val REQUEST_CODE_DETAILS_IS_FAV = 103

    var adapter: VideoListAdapter? = null
    var layoutManager: GridLayoutManager? = null
    var page = 1
    /**
     * Stays true while more pages may exist. An empty page sets it to false, and clearListParams
     * sets it back to true.
     */
    var loading = true
    /**
     * Volatile because the doFinally callback can clear it on a thread other than the main one.
     */
    @Volatile private var pageLoading = false
    /**
     * Extra request parameters: "query" from search, plus "type" and "page", which getVideo writes
     * on every request.
     */
    var dataMap = hashMapOf<String, Any>()
    var list = mutableListOf<VideoItem>()

    override fun getLayoutId() = R.layout.fragment_video

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layoutManager =
            GridLayoutManager(context, resources.getInteger(R.integer.video_span))
        adapter = VideoListAdapter({ item, pos ->
            startActivityForResult(Intent(context, VideoDetailsActivity::class.java).also {
                it.putExtra(BundleIds.VIDEO_ID, item.id)
            }, REQUEST_CODE_DETAILS_IS_FAV)
        }, { item, pos ->
            if (item.isFavorite) {
                // The flag changes only after the server confirms, so a failed call leaves the
                // star unchanged. The row is looked up again then, as the list may have changed.
                AppMain.networkService.vodDelFav(item.id.toString()).handleApi(this) {
                    list.firstOrNull { it.id == item.id }?.let {
                        it.isFavorite = false
                        adapter?.notifyItemChanged(list.indexOf(it))
                    }
                }
            } else {
                AppMain.networkService.vodAddFav(item.id.toString()).handleApi(this) {
                    list.firstOrNull { it.id == item.id }?.let {
                        it.isFavorite = true
                        adapter?.notifyItemChanged(list.indexOf(it))
                    }
                }
            }
        })

        // The adapter gets this same list object only once, so later changes to list are followed
        // by notify calls rather than another submitList.
        adapter?.submitList(list)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With sort "last" and every filter list empty, the first page is fetched directly.
        // Otherwise setupFiltersParams also marks the filter button active before fetching.
        if ((AppMain.currentFilters.sort == "last") && AppMain.currentFilters.types.isEmpty() && AppMain.currentFilters.genres.isEmpty() && AppMain.currentFilters.rateKinoPoisk.isEmpty() && AppMain.currentFilters.rateIMDB.isEmpty() && AppMain.currentFilters.years.isEmpty()
        ) getVideo(page) else setupFiltersParams()


        rvVideoList.layoutManager = layoutManager
        rvVideoList.adapter = adapter

        // When scrolling stops with the last item visible, the next page is requested, unless a
        // page is still loading. Once a page comes back empty, loading is false and no further
        // requests are made.
        rvVideoList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val lastPos =
                    layoutManager?.findLastVisibleItemPosition()
                // Index of the last item, so with 20 rows count is 19 and a new page is requested
                // only once position 19 is visible.
                val count = adapter!!.itemCount - 1
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !pageLoading && lastPos != null && lastPos == count) {
                    // page advances before the loading check, so a request always uses the next
                    // unseen page number.
                    page++
                    if (loading) getVideo(page)
                }
            }
        })

        etVideoSearch.setOnEditorActionListener { _, actionId, _ -> // return true if the action was handled
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ibClearTextSearch.visibility = View.VISIBLE
                // Drops the old query and rows and resets page to 1 before the new query is
                // stored, so results start at page 1.
                clearListParams()
                dataMap["query"] = etVideoSearch.text.toString()
                hideSoftKeyboard()
                getVideo(page)
                true
            } else false
        }

        ibClearTextSearch.setOnClickListener {
            // clearListParams empties dataMap, so the reload runs without "query".
            clearListParams()
            getVideo(page)
            etVideoSearch.setText(null)
            etVideoSearch.clearFocus()
            ibClearTextSearch.visibility = View.GONE
        }

        ibFilterVideo.setOnClickListener {
            startActivityForResult(
                Intent(context, FiltersActivity::class.java),
                REQUEST_CODE_FILTERS
            )
        }

        fabFav.setOnClickListener {
            startActivityForResult(
                Intent(context, FavoritesListVideoActivity::class.java),
                REQUEST_CODE_FAV_LIST_CHANGE
            )
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_FILTERS) setupFiltersParams()
            if (requestCode == REQUEST_CODE_FAV_LIST_CHANGE) {
                // Ids removed on the favourites screen. Ids not among the loaded rows are skipped.
                for (i in data?.getStringArrayListExtra(BundleIds.DELETED_FAV_LIST) as ArrayList<String>) {
                    val item = list.firstOrNull { it.id == i } ?: continue
                    val pos = list.indexOf(item)
                    item.isFavorite = false
                    adapter?.notifyItemChanged(pos)
                }
            }
            if (requestCode == REQUEST_CODE_DETAILS_IS_FAV) {
                // A missing extra or missing data counts as not favourite.
                val isFav = data?.getBooleanExtra(BundleIds.VIDEO_IS_FAV, false) ?: false
                data?.getStringExtra(BundleIds.VIDEO_ID)?.let { id ->
                    list.firstOrNull { it.id == id }?.let { item ->
                        val pos = list.indexOf(item)
                        list[pos].isFavorite = isFav
                        adapter?.notifyItemChanged(pos)
                    }
                }
            }
        }
    }

    private fun getVideo(page: Int) {
        rvNotFound.visibility = View.GONE
        // Set before the call so the scroll listener does not start a second request for the same
        // page.
        pageLoading = true
        // Written after any clearListParams call, so every request carries the current sort and
        // page.
        dataMap["type"] = AppMain.currentFilters.sort
        dataMap["page"] = page
        AppMain.networkService.getVideoList(
            dataMap,
            AppMain.currentFilters.genres.map { it.id },
            AppMain.currentFilters.types.map { it.id },
            AppMain.currentFilters.years.map { it.id },
            AppMain.currentFilters.rateKinoPoisk.map { it.id },
            AppMain.currentFilters.rateIMDB.map { it.id }
        ).doFinally { pageLoading = false }.handleApi(this) {
            // Cleared here too, as doFinally runs on the io thread and may come after this answer.
            pageLoading = false
            // An empty first page shows the not-found view. An empty later page only stops further
            // paging.
            if (it.rows.isEmpty() && page == 1) {
                loading = false
                rvNotFound.visibility = View.VISIBLE
            }
            if (it.rows.isEmpty()) loading = false
            else {
                list.addAll(it.rows.map { video ->
                    VideoItem(video.name, video.poster_url, video.id, video.isFavorite())
                })
                // The whole list is redrawn because rows were appended past the old end.
                adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun clearListParams() {
        dataMap.clear()
        list.clear()
        adapter?.notifyDataSetChanged()
        this.page = 1
        loading = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The first visible position is saved before the span count changes. After the adapter is
        // reattached on the next frame, the grid scrolls back to it.
        val itemPos = layoutManager?.findFirstVisibleItemPosition()
        // Re-read because video_span can differ per configuration, such as orientation.
        layoutManager?.spanCount = resources.getInteger(R.integer.video_span)
        rvVideoList.post {
            rvVideoList.adapter = adapter
            itemPos?.let {
                layoutManager?.scrollToPosition(itemPos)
            }
        }
    }

    private fun setupFiltersParams() {
        ibFilterVideo.isActive = AppMain.currentFilters.isActive()
        clearListParams()
        // A visible clear button means a search is active. Its text is restored into dataMap
        // because clearListParams has just emptied it.
        if (etVideoSearch.text != null && ibClearTextSearch.visibility == View.VISIBLE) dataMap["query"] =
            etVideoSearch.text.toString()
        getVideo(page)
    }
}
