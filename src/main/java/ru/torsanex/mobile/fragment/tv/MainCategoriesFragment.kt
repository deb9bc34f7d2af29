/*
 * Fetches channel groups from the network service and shows them as a vertical list of categories,
 * each holding its channels as ChannelItem entries. onCreate takes the parent fragment as the
 * click listener, so this fragment must be hosted inside a fragment that implements
 * OnChannelSelectListener. Each channel click is passed straight up to that parent. The adapter is
 * built and attached only when the response arrives.
 */
package ru.torsanex.mobile.fragment.tv

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_main_categories.*
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.adapters.CategoriesAdapter
import ru.torsanex.mobile.adapters.items.CategoryItem
import ru.torsanex.mobile.adapters.items.ChannelItem
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.pojo.Channel

class MainCategoriesFragment:SundukFragment(),CategoriesAdapter.OnCategoriesAdapterListener {


    private var listener: OnChannelSelectListener? = null

    override fun getLayoutId(): Int =
        R.layout.fragment_main_categories


    interface OnChannelSelectListener{
        fun onChannelSelected(channel: ChannelItem)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getChannels()

        rvCategories.layoutManager = LinearLayoutManager(context)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails at runtime if there is no parent fragment or the parent does not implement the
        // interface.
        listener = parentFragment as OnChannelSelectListener
    }


    private fun getChannels(){
        handleApi(AppMain.networkService.getChannels(), this){
            val list : MutableList<CategoryItem> = mutableListOf()

            it.groups.forEach { group ->
                if (group.channels.isNotEmpty()){
                    list.add(
                        CategoryItem(group.name, createChannelsList(group.channels))
                    )
                }
            }
            // If the fragment has lost its context by the time the response arrives, the adapter
            // is null and the list is left without one.
            val adapter = context?.let { CategoriesAdapter(it, this, list) }
            rvCategories.adapter = adapter
        }
    }

    private fun createChannelsList(channels: List<Channel>) : MutableList<ChannelItem>{
        val list = mutableListOf<ChannelItem>()
        channels.forEachIndexed { _, channel ->
            list.add(ChannelItem(channel))
        }
        return list
    }

    override fun onChannelClick(channel: ChannelItem) {
        listener?.onChannelSelected(channel)
    }


}
