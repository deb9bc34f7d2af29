/*
 * Shows a ChannelViewFragment under a toolbar, titled with the channel name. The fragment is built
 * from the channel id, name, logo and the archive and protected flags that the launching intent
 * carries.
 */
package ru.torsanex.mobile.activity

import android.os.Bundle

import ru.torsanex.mobile.activity.base.SundukFragmentToolbarActivity
import ru.torsanex.mobile.fragment.channel.ChannelViewFragment
import ru.torsanex.mobile.utils.BundleIds

class ChannelViewActivity : SundukFragmentToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cname = intent.getStringExtra(BundleIds.CHANNEL_NAME)
        setScreenTitle(cname)
        // If the intent lacks the boolean extras, they default to false. A new fragment is
        // assigned on every onCreate, including after recreation.
        fragment = (
            ChannelViewFragment.getInstance(
                intent.getStringExtra(BundleIds.CHANNEL_ID),
                cname,
                intent.getStringExtra(
                    BundleIds.CHANNEL_LOGO
                ),
                intent.getBooleanExtra(
                    BundleIds.CHANNEL_HAVE_ARCHIVE,
                    false
                ),
                intent.getBooleanExtra(BundleIds.CHANNEL_PROTECTED, false)
            )
        )
    }
}
