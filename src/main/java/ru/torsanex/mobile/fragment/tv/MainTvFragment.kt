/*
 * Hosts the category list in the left pane and reacts to channel selection from it. When the
 * current layout has a right pane, the chosen channel opens there as a ChannelViewFragment.
 * Otherwise ChannelViewActivity is started with the same five channel values passed as extras.
 */
package ru.torsanex.mobile.fragment.tv

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import org.jetbrains.anko.startActivity
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.ChannelViewActivity
import ru.torsanex.mobile.adapters.items.ChannelItem
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.fragment.channel.ChannelViewFragment
import ru.torsanex.mobile.utils.BundleIds

class MainTvFragment : SundukFragment() , MainCategoriesFragment.OnChannelSelectListener{

    override fun getLayoutId(): Int =
        R.layout.fragment_main_tv

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a restored child in the left pane is replaced by a fresh
        // instance.
        childFragmentManager.beginTransaction().replace(R.id.left, MainCategoriesFragment()).commit()
    }


    override fun onChannelSelected(channel: ChannelItem) {
        // The right pane exists only in the two-pane layout
        if (view?.findViewById<FrameLayout>(R.id.right) != null){
            val f =
                ChannelViewFragment.getInstance(channel.channelId,channel.channelName, channel.channelIcon, channel.haveArchive, channel.`protected`)
            // Using replace keeps a single channel view in the right pane, and each selection
            // swaps it.
            childFragmentManager.beginTransaction().replace(R.id.right, f).commit()
        } else {
            requireActivity().startActivity<ChannelViewActivity>(
                BundleIds.CHANNEL_ID to channel.channelId,
                BundleIds.CHANNEL_NAME to channel.channelName,
                BundleIds.CHANNEL_LOGO to channel.channelIcon,
                BundleIds.CHANNEL_HAVE_ARCHIVE to channel.haveArchive,
                BundleIds.CHANNEL_PROTECTED to channel.`protected`
            )
        }
    }
}
