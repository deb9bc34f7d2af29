/*
 * Supplies the two downloads pages to the pager, creating a fresh channels or videos fragment for
 * each position and labelling each tab from the titles array.
 */
package ru.torsanex.mobile.fragment.downloads

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import ru.torsanex.mobile.fragment.downloads.channels.DownloadsChannelsFragment
import ru.torsanex.mobile.fragment.downloads.videos.DownloadsVideosFragment

class DownloadsPagerAdapter(fragmentManager: FragmentManager, private val titles: Array<out String>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
    private val pageCount = 2

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> DownloadsChannelsFragment()
            1 -> DownloadsVideosFragment()

            else -> Fragment()
        }
    }

    override fun getCount(): Int = pageCount

    /**
     * titles is indexed directly, so it must hold at least pageCount entries.
     */
    override fun getPageTitle(position: Int) = titles[position]

}
