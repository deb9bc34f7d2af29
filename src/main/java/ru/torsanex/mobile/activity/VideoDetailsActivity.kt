/*
 * Shows the tabbed details of one video: it reads the video id from the launching intent and
 * builds the hosted fragment for that id.
 */
package ru.torsanex.mobile.activity

import android.os.Bundle
import ru.torsanex.mobile.activity.base.SundukFragmentToolbarActivity
import ru.torsanex.mobile.fragment.video.VideoDetailsTabFragment
import ru.torsanex.mobile.utils.BundleIds

class VideoDetailsActivity : SundukFragmentToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is required, so a launch without BundleIds.VIDEO_ID throws at this non-null
        // assertion.
        val videoId = intent.getStringExtra(BundleIds.VIDEO_ID)!!

        fragment = VideoDetailsTabFragment.newInstance(videoId)
    }
}
