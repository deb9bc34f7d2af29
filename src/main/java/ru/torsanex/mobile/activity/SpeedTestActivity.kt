/*
 * Opens the speed test screen: it sets the toolbar title from resources and assigns a new
 * SpeedTestFragment as the hosted fragment each time the activity is created.
 */
package ru.torsanex.mobile.activity

import android.os.Bundle
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.base.SundukFragmentToolbarActivity
import ru.torsanex.mobile.fragment.settings.SpeedTestFragment

class SpeedTestActivity : SundukFragmentToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setScreenTitle(R.string.text_speedtest_title)
        fragment = SpeedTestFragment()
    }
}
