/*
 * Shows videos as a clickable list in which each row has a title, a poster and a favorite toggle.
 * Click listeners are attached once per holder and report the holder's current position. The
 * adapter maps that position back to an item and passes both the item and the position to the
 * selectVideo or selectFavorite callback. The image helper is created when a holder is made and
 * then used by bind, and submitList replaces the whole list and redraws it.
 */
package ru.torsanex.mobile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.torsanex.mobile.R
import ru.torsanex.mobile.adapters.items.VideoItem
import ru.torsanex.mobile.network.image_loading.GlideImageHelper
import ru.torsanex.mobile.view.FavoriteVideoOnOff

class VideoListAdapter(private val selectVideo: (VideoItem, Int) -> Unit,
                       private val selectFavorite: (VideoItem, Int) -> Unit) :
        RecyclerView.Adapter<VideoListAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder and replaced each time a holder is created.
     */
    private var glide: GlideImageHelper? = null
    private var list: List<VideoItem>? = null

    inner class ViewHolder(itemView: View,
                           private val itemClick: (Int) -> Unit,
                           private val favoriteClick: (Int) -> Unit):
            RecyclerView.ViewHolder(itemView) {

        init {
            // The position is read at click time rather than at bind time, so a row that has moved
            // still reports its current index.
            itemView.setOnClickListener { itemClick(adapterPosition) }
            itemView.findViewById<FavoriteVideoOnOff>(R.id.btFavoriteVideoOnOff)
                    .setOnClickListener { favoriteClick(adapterPosition) }
        }

        fun bind(item: VideoItem) {
            itemView.findViewById<FavoriteVideoOnOff>(R.id.btFavoriteVideoOnOff).setActive(item.isFavorite)
            itemView.findViewById<TextView>(R.id.tvTitle).text = item.title
            // If the image helper has not been set, the poster is left unchanged.
            glide?.displayImageRounded(
                    item.poster, R.drawable.sunduk_placeholder_gray, itemView.findViewById<ImageView>(R.id.ivPoster), 4)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_video, parent, false)
        glide = GlideImageHelper(parent.context)
        // Clicks are ignored when the position no longer maps to an item
        return ViewHolder(view, { i -> list?.getOrNull(i)?.let { selectVideo(it, i) } },
                { i -> list?.getOrNull(i)?.let { selectFavorite(it, i) } })
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Throws if a row is bound before any list has been submitted. The item is taken from the
        // holder's adapter position rather than from the position argument.
        val item = list?.get(holder.adapterPosition) ?: throw NullPointerException()
        holder.bind(item)
    }

    override fun getItemCount(): Int = list?.size ?: 0

    fun submitList(list: List<VideoItem>) {
        this.list = list
        notifyDataSetChanged()
    }
}
