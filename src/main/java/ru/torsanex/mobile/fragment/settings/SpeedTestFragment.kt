/*
 * Runs a speed test over the servers from SpeedTestHelper one at a time, showing each server's
 * progress as a row in a RecyclerView and offering to save the fastest server's ip as the stream
 * server setting. The start button rebuilds the list and starts a SpeedTestTask at index 0. Each
 * task reports through the listener callbacks, which switch to the UI thread, update the row at
 * that index and, on finish, error or timeout, start the next index. After the last index the
 * button is enabled again and a dialog offers the item with the highest speed.
 */
package ru.torsanex.mobile.fragment.settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import java.math.BigDecimal
import kotlinx.android.synthetic.main.fragment_speedtest.view.*
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.adapters.SpeedTestAdapter
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.pojo.SpeedtestItem
import ru.torsanex.mobile.speedtest.SpeedTestHelper
import ru.torsanex.mobile.speedtest.SpeedTestTask
import ru.torsanex.mobile.storage.ServerListSettings

/**
 * Implements SpeedTaskListener so each SpeedTestTask calls back with the index it was started
 * with, which must match the item's position in list.
 */
class SpeedTestFragment : SundukFragment(), SpeedTestTask.SpeedTaskListener {

    // Adapters
    lateinit var adapter: SpeedTestAdapter

    // Data
    lateinit var list: MutableList<SpeedtestItem>

    // Utils
    private var mSpeedTestTask: SpeedTestTask? = null
    /**
     * Set in onCreate only when a context is attached; while it is null, getItems returns an empty
     * list.
     */
    var helper: SpeedTestHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = SpeedTestAdapter()
        helper = context?.let { SpeedTestHelper(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onPause() {
        super.onPause()
        // Cancels the running task when the fragment pauses; the next server is started only from
        // a callback of the current task.
        mSpeedTestTask?.cancel(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_speedtest
    }

    private fun initUI() {

        context?.let { ctx ->
            list = getItems()
            adapter.submitList(list)

            // Change animations are turned off so the frequent notifyItemChanged progress updates
            // redraw rows without a crossfade.
            requireView().rvServers.apply {
                layoutManager = LinearLayoutManager(ctx)
                (requireView().rvServers.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
                // Qualified because inside apply a plain adapter would mean the RecyclerView's own
                // property.
                adapter = this@SpeedTestFragment.adapter
            }
        }

        requireView().btnStart.setOnClickListener { onStartClick() }
    }

    private fun getItems(): MutableList<SpeedtestItem> {
        // Wraps each server in a fresh SpeedtestItem, so no progress, speed or status is carried
        // over.
        return helper?.list?.map { server ->
            SpeedtestItem().apply {
                serverData = server
            }
        }?.toMutableList() ?: mutableListOf()
    }

    private fun onStartClick() {
        // UI
        requireView().btnStart.isEnabled = false

        // Action
        list.clear()
        // Replaces the contents rather than the object, so the list submitted to the adapter is
        // the one that gets redrawn and the previous run's results are cleared.
        list.addAll(getItems())
        adapter.notifyDataSetChanged()

        startTest(0)
    }

    private fun startTest(taskIndex: Int) {
        // With no servers the run ends at once, which enables the button again.
        if (taskIndex >= list.size) return updateAfterFinish()

        // The index is passed to execute so the task's callbacks can name the row they update.
        mSpeedTestTask = SpeedTestTask(this, list[taskIndex].serverData?.url)
        mSpeedTestTask?.execute(taskIndex)
    }

    private fun startNextTaskOrFinish(taskIndex: Int) {
        // For example, with 3 servers, index 2 finishing gives 3 < 3, which is false, so the run
        // ends.
        if ((taskIndex + 1) < list.size) {
            startTest(taskIndex + 1)
        } else {
            updateAfterFinish()
        }
    }

    private fun updateAfterFinish() {
        requireView().btnStart.isEnabled = true

        // Servers without a measured speed count as 0
        val best = list.maxByOrNull { server ->
            server.speedInBits?.toDouble() ?: 0.0
        }

        // maxByOrNull returns null only for an empty list, so no dialog appears then.
        best?.let { bestItem ->
            context?.let { ctx ->
                AlertDialog
                    .Builder(ctx, R.style.DialogAppTheme)
                    .setTitle(R.string.text_dialog_best_title)
                    .setMessage(getString(
                        R.string.text_dialog_best_text,
                        bestItem.serverData?.name,
                        bestItem.speedInMBits)
                    )
                    .setPositiveButton(R.string.button_dialog_set) { _, _ ->
                        saveBestServer(bestItem)
                    }
                    .setNegativeButton(R.string.button_dialog_cancel) { _, _ -> }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Sends the server's ip under the stream server key; the snackbar is shown from handleApi's
     * callback. Nothing is sent when serverData is null.
     */
    fun saveBestServer(item: SpeedtestItem) {
        item.serverData?.let { server ->
            handleApi(
                AppMain.networkService.setSettings(ServerListSettings.STREAM_SERVER.key, server.ip), this
            ) { showSnackbar(R.string.toast_server_saved) }
        }
    }

    // region Callbacks
    override fun onUpdateStatus(taskIndex: Int, progress: Float, speedInBits: BigDecimal?) {
        // Updates come from the task, so row changes are posted to the UI thread.
        requireActivity().runOnUiThread {
            list[taskIndex].apply {
                this.progress = progress
                this.speedInBits = speedInBits
            }
            adapter.notifyItemChanged(taskIndex)
        }
    }

    override fun onFinishStatus(taskIndex: Int, speedInBits: BigDecimal?, reportTime: Long) {
        requireActivity().runOnUiThread {
            list[taskIndex].apply {
                // Set to 100 whatever the last reported progress was.
                progress = 100f
                this.speedInBits = speedInBits
                testTime = reportTime
            }
            adapter.notifyItemChanged(taskIndex)

            startNextTaskOrFinish(taskIndex)
        }
    }

    override fun onError(taskIndex: Int) {
        requireActivity().runOnUiThread {
            // The speed from earlier updates is kept, so a failed server still counts when the
            // best one is picked.
            list[taskIndex].status = SpeedtestItem.Status.ERROR
            adapter.notifyItemChanged(taskIndex)

            startNextTaskOrFinish(taskIndex)
        }
    }

    override fun onTimeout(taskIndex: Int) {
        requireActivity().runOnUiThread {
            list[taskIndex].status = SpeedtestItem.Status.TIMEOUT
            adapter.notifyItemChanged(taskIndex)

            startNextTaskOrFinish(taskIndex)
        }
    }
    // endregion
}
