/*
 * Shows FilterFragment under a toolbar titled with the filters string. A new fragment is assigned
 * each time onCreate runs.
 */
package ru.torsanex.mobile.activity

import android.os.Bundle

import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.base.SundukFragmentToolbarActivity
import ru.torsanex.mobile.fragment.video.FilterFragment

class FiltersActivity : SundukFragmentToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreenTitle(R.string.text_filters_title)
        fragment = FilterFragment()
    }
}
