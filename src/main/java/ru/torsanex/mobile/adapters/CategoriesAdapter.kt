/*
 * Shows a list of CategoryItem groups in an expandable RecyclerView, where each category row
 * expands to show its channel rows. The library adapter calls the create and bind hooks. Group
 * holders copy the expand state into CategoryItem.expanded, so a rebound row gets back its folder
 * icon and arrow angle. Child holders load channel icons through GlideImageHelper and report
 * clicks to the listener given to the constructor.
 */
package ru.torsanex.mobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder
import ru.torsanex.mobile.R
import ru.torsanex.mobile.adapters.items.CategoryItem
import ru.torsanex.mobile.adapters.items.ChannelItem
import ru.torsanex.mobile.network.image_loading.GlideImageHelper

class CategoriesAdapter(context: Context,
                        listener: OnCategoriesAdapterListener,
                        groups: List<CategoryItem>) : ExpandableRecyclerViewAdapter<CategoriesAdapter.CategoryHolder, CategoriesAdapter.ChannelHolder>(groups) {

  /**
   * Created once per adapter from the constructor context and shared by every channel holder.
   */
  var glide: GlideImageHelper? = GlideImageHelper(context)
  var listener: OnCategoriesAdapterListener? = listener

  override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): CategoryHolder {
    val view = LayoutInflater.from(parent?.context)
      .inflate(R.layout.list_item_category, parent, false)
    return CategoryHolder(view)
  }

  override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): ChannelHolder {
    val view = LayoutInflater.from(parent?.context)
      .inflate(R.layout.list_item_channel, parent, false)
    return ChannelHolder(view)
  }

  override fun onBindChildViewHolder(holder: ChannelHolder?, flatPosition: Int, group: ExpandableGroup<*>?,
                                     childIndex: Int) {

    // childIndex indexes this group's own items, not the flat adapter position. The casts expect
    // every group to be a CategoryItem and each of its items a ChannelItem.
    val item = (group as CategoryItem).items[childIndex] as ChannelItem
    holder?.bind(item)
  }

  override fun onBindGroupViewHolder(holder: CategoryHolder?, flatPosition: Int, group: ExpandableGroup<*>?) {
    holder?.bind(group as CategoryItem)
  }

  inner class CategoryHolder(itemView: View?) : GroupViewHolder(itemView) {
    var tvName: TextView? = null
    var ivArrow: ImageView? = null
    var ivFolder: ImageView? = null
    var item: CategoryItem? = null

    init {
      tvName = itemView?.findViewById(R.id.tvGroupName)
      ivArrow = itemView?.findViewById(R.id.ivArrow)
      ivFolder = itemView?.findViewById(R.id.ivFolder)
    }

    /**
     * The library calls this on toggle; storing the flag on the item lets bind restore the state
     * after the holder is recycled.
     */
    override fun expand() {
      super.expand()
      item?.expanded = true
      ivFolder?.setImageResource(R.drawable.ic_open_folder_24dp)
      animateExpand()
    }

    override fun collapse() {
      super.collapse()
      item?.expanded = false
      ivFolder?.setImageResource(R.drawable.ic_folder_black_24dp)
      animateCollapse()
    }

    fun bind(categoryItem: CategoryItem) {
      item = categoryItem
      tvName?.text = item?.title

      if (item != null) {
        val resIconFolder: Int
        // Rebinding replays the rotation with duration 0, so the arrow jumps to the stored angle
        // instead of animating during scrolling.
        if (item!!.expanded) {
          animateExpand(0)
          resIconFolder = R.drawable.ic_open_folder_24dp
        } else {
          animateCollapse(0)
          resIconFolder = R.drawable.ic_folder_black_24dp
        }
        ivFolder?.setImageResource(resIconFolder)
      }
    }

    private fun animateExpand(duration: Long = 300) {
      // Turns the arrow from 360 to 180 degrees about its centre, and collapse runs the reverse
      // from 180 to 360. fillAfter keeps the final angle once the animation ends.
      val rotate = RotateAnimation(360f, 180f, Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f)
      rotate.duration = duration
      rotate.fillAfter = true
      ivArrow?.animation = rotate
    }

    private fun animateCollapse(duration: Long = 300) {
      val rotate = RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f)
      rotate.duration = duration
      rotate.fillAfter = true
      ivArrow?.animation = rotate
    }
  }

  inner class ChannelHolder(itemView: View?) : ChildViewHolder(itemView) {
    var tvName: TextView? = null
    var tvEpg: TextView? = null
    var ivChannel: ImageView? = null

    init {
      tvName = itemView?.findViewById(R.id.tvChannelName)
      tvEpg = itemView?.findViewById(R.id.tvEpg)
      ivChannel = itemView?.findViewById(R.id.ivChannel)
    }

    fun bind(channel: ChannelItem) {
      tvName?.text = channel.channelName
      tvEpg?.text = channel.epgName
      // The !! makes a layout without R.id.ivChannel throw here on the first bind.
      glide?.displayImageCircled(channel.channelIcon, 0, ivChannel!!)

      // A new listener is set on every bind, so a recycled row reports the channel it currently
      // shows; if listener is null, clicks are ignored.
      itemView.setOnClickListener {
        listener?.onChannelClick(channel)
      }
    }
  }

  /**
   * Implemented by the adapter's owner to react to a tapped channel row.
   */
  interface OnCategoriesAdapterListener {
    fun onChannelClick(channel: ChannelItem)
  }
}
