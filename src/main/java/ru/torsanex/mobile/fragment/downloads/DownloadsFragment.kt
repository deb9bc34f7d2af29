/*
 * Hosts the downloads screen: a two-tab pager of channel and video lists, plus a floating action
 * menu whose buttons delete, pause or resume every download in the shared Fetch instance.
 * onViewCreated wires the pager to the tabs, then attaches the menu listeners.
 */
package ru.torsanex.mobile.fragment.downloads

import android.app.AlertDialog
import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.fragment_downloads.*

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.fetch.FetchManager

class DownloadsFragment : SundukFragment() {
    override fun getLayoutId() = R.layout.fragment_downloads


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matches DownloadsPagerAdapter positions: index 0 titles the channels page and
        // index 1 the videos page.
        val titles = arrayOf(getString(R.string.downloads_channels_title),
            getString(R.string.downloads_videos_title))
        val adapter = DownloadsPagerAdapter(childFragmentManager, titles)

        downloadsViewpager.adapter = adapter
        downloadsTabs.setupWithViewPager(downloadsViewpager)

        initFab()

    }

    fun initFab() {
        // Deletion runs only after the user confirms; it removes the downloads from Fetch and then
        // clears the local downloads database, so both stores empty together.
        fabDeleteAll.setOnClickListener {
            AlertDialog.Builder(activity, R.style.DialogAppTheme)
                .setMessage(R.string.dialog_delete_all_video)
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    AppMain.fetch.deleteAll()
                    DownloadsDatabase.clear()
                    fabDownloads.collapse()
                }
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.stat_sys_download)
                .show()
        }

        // Pausing needs no confirmation; like the other actions, it collapses the floating menu
        // afterwards.
        fabPauseAll.setOnClickListener {
            AppMain.fetch.pauseAll()
            fabDownloads.collapse()
        }

        fabResumeAll.setOnClickListener {
            AppMain.fetch.resumeAll()
            FetchManager.updateFailedDownloads()
            fabDownloads.collapse()
        }
    }

}
