/*
 * Hosts a bottom navigation bar whose four items each swap a fresh child fragment into
 * mainContainer, then picks the starting tab. The listener is attached before selectedItemId is
 * set, because setting the selection runs the listener, and that is what loads the first child
 * fragment.
 */
package ru.torsanex.mobile.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import kotlinx.android.synthetic.main.fragment_main.*
import ru.torsanex.mobile.R
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.fragment.downloads.DownloadsFragment
import ru.torsanex.mobile.fragment.settings.SettingsFragment
import ru.torsanex.mobile.fragment.tv.MainTvFragment
import ru.torsanex.mobile.fragment.video.VideoFragment

/**
 * Every parameter has a default, so a no-argument constructor exists. When the framework
 * re-creates the fragment through it, intent is null and only the activity's extra can request
 * downloads.
 */
class MainFragment(val intent: Intent? = null) : SundukFragment() {
    override fun getLayoutId() = R.layout.fragment_main

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bottomNavigation.setOnNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                // Each replace puts a new instance in the container, so a child's previous state
                // is dropped when its tab is selected again.
                R.id.action_tv -> childFragmentManager.beginTransaction().replace(R.id.mainContainer, MainTvFragment()).commit()
                R.id.action_video -> childFragmentManager.beginTransaction().replace(R.id.mainContainer, VideoFragment()).commit()
                R.id.action_downloads -> childFragmentManager.beginTransaction().replace(R.id.mainContainer, DownloadsFragment()).commit()
                R.id.action_settings -> childFragmentManager.beginTransaction().replace(R.id.mainContainer, SettingsFragment()).commit()
                else -> return@setOnNavigationItemSelectedListener false
            }
            true
        }
        // Either the activity's intent or the one passed in can ask to open downloads
        if (activity?.intent?.getBooleanExtra("to_downloads", false) == true || intent?.getBooleanExtra("to_downloads", false) == true) {
            Log.d("to_downloads","true")
            bottomNavigation.selectedItemId = R.id.action_downloads
        } else {
            // Without the extra, the TV tab is the default.
            bottomNavigation.selectedItemId = R.id.action_tv
        }
    }
}
