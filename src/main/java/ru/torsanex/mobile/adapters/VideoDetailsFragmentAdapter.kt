/*
 * Supplies the two pages of a video screen to a pager: position 0 gives an info page, and any
 * other position gives a files page, both built from the same film. Tab titles come from string
 * resources and are null while context is null. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only
 * the page currently shown.
 */
package ru.torsanex.mobile.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import ru.torsanex.mobile.R
import ru.torsanex.mobile.fragment.video.VideoFilesFragment
import ru.torsanex.mobile.fragment.video.VideoInfoFragment
import ru.torsanex.mobile.pojo.VideoDetails

class VideoDetailsFragmentAdapter(val context: Context?,
								  fm: FragmentManager, val film: VideoDetails) :
		FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

	companion object {
		const val PAGE_COUNT = 2

	}

	/**
	 * A new fragment is made on each call, since the state pager may discard a page and ask for it
	 * again later.
	 */
	override fun getItem(position: Int): Fragment {
		return when (position) {
			0    -> VideoInfoFragment.newInstance(film)
			else -> VideoFilesFragment.newInstance(film)
		}
	}

	override fun getPageTitle(position: Int): CharSequence? {
		return when (position) {
			0    -> context?.getString(R.string.tab_info)
			else -> context?.getString(R.string.tab_files)
		}
	}

	override fun getCount(): Int = PAGE_COUNT

}
