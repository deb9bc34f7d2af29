/*
 * Shows speed test results in a RecyclerView, one row per SpeedtestItem. Each holder reads its
 * format and status strings once, when it is created, and bind fills in the server name, speed,
 * progress bar and time from an item. The caller replaces the whole list through submitList, and
 * every row is then redrawn; until the first call the adapter reports zero rows.
 */
package ru.torsanex.mobile.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import ru.torsanex.mobile.R
import ru.torsanex.mobile.pojo.SpeedtestItem

class SpeedTestAdapter : RecyclerView.Adapter<SpeedTestAdapter.SpeedTestHolder>() {
    private var list: List<SpeedtestItem>? = null

    class SpeedTestHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These strings are read from the row's context once per holder, so bind does not look
         * them up again for each item.
         */
        var speedFormat: String? = itemView.context.getString(R.string.format_speed_mbit)
        var timeFormat: String? = itemView.context.getString(R.string.format_speed_time)
        var error: String? = itemView.context.getString(R.string.text_speedtest_error)
        var slow: String? = itemView.context.getString(R.string.text_speedtest_slow)

        fun bind(item: SpeedtestItem) {
            itemView.findViewById<TextView>(R.id.tvServerName).text = item.serverData?.name

            // Speed is shown only when it is strictly above zero; otherwise the text is cleared,
            // so a reused row does not keep the speed of an earlier item.
            if (item.speedInMBits > BigDecimal.valueOf(0)) {
                itemView.findViewById<TextView>(R.id.tvSpeed).text = String.format(speedFormat ?: "", item.speedInMBits)
            } else {
                itemView.findViewById<TextView>(R.id.tvSpeed).text = null
            }

            itemView.findViewById<ProgressBar>(R.id.pbProgress).progress = item.progress.toInt()

            // Test time is in milliseconds, shown in seconds once the test is complete
            if (item.progress.toInt() == 100) {
                itemView.findViewById<TextView>(R.id.tvTime).text = String.format(timeFormat ?: "", item.testTime / 1000)
            } else {
                itemView.findViewById<TextView>(R.id.tvTime).text = null
            }

            // This runs after the time is set, so a TIMEOUT or ERROR status replaces any time
            // text, even when progress has reached 100.
            when (item.status) {
                SpeedtestItem.Status.TIMEOUT -> itemView.findViewById<TextView>(R.id.tvTime).text = slow
                SpeedtestItem.Status.ERROR   -> itemView.findViewById<TextView>(R.id.tvTime).text = error
                else                         -> {
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedTestHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_speedtest, parent, false)
        return SpeedTestHolder(view)
    }

    override fun getItemCount() = list?.size ?: 0

    override fun onBindViewHolder(holder: SpeedTestHolder, position: Int) {
        // With no list submitted yet, the count is zero and nothing is bound.
        list?.let {
            val item = it[position]
            holder.bind(item)
        }
    }

    fun submitList(list: List<SpeedtestItem>) {
        this.list = list
        // The new list is not compared with the old one, so every row is rebound.
        notifyDataSetChanged()
    }
}
