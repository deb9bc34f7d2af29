package ru.torsanex.mobile.downloads

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.tonyodev.fetch2.Download
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.VideoDetailsActivity
import ru.torsanex.mobile.fragment.downloads.DownloadsFragment
import ru.torsanex.mobile.utils.BundleIds
import ru.torsanex.mobile.view.DownloadButton

/** Steps shared by the download tests: guide and file lists with their download buttons. */
object DownloadSteps {

    lateinit var screen: Activity

    private fun list(id: Int) = screen.findViewById<RecyclerView>(id)

    /** Opens channel First News from the channel list, goes to yesterday (all finished) and returns its guide. */
    fun yesterdaysGuide(): RecyclerView {
        screen = Steps.openChannel("News", "First News")
        Steps.waitTicking { list(R.id.rvPrograms)!!.adapter!!.itemCount > 0 }
        screen.findViewById<View>(R.id.ibDateLeft)!!.performClick()
        val rv = list(R.id.rvPrograms)!!
        Steps.waitTicking { rv.findViewHolderForAdapterPosition(0)?.let { button(rv, 0).isShown } == true }
        return rv
    }

    /** Opens film 1 (formats sd, hd; one file) and its Files tab. */
    fun videoFiles(): RecyclerView {
        screen = Steps.launch<Activity>(
            Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity::class.java).putExtra(BundleIds.VIDEO_ID, "1")
        ).get()
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)!!
        Steps.waitTicking { tabs.tabCount == 2 }
        tabs.getTabAt(1)!!.select()
        Steps.waitTicking { list(R.id.rvFiles)?.findViewHolderForAdapterPosition(0) != null }
        return list(R.id.rvFiles)!!
    }

    /** Opens MainActivity and its Downloads tab; returns the channels page's list. */
    fun downloadsTab(): RecyclerView {
        screen = Steps.mainTab<DownloadsFragment>(R.id.action_downloads).requireActivity()
        Steps.waitTicking { list(R.id.rvDownloadsChannels)?.findViewHolderForAdapterPosition(0) != null }
        return list(R.id.rvDownloadsChannels)!!
    }

    /** Turns the Downloads tab to its videos page; returns its list. */
    fun videosPage(): RecyclerView {
        screen.findViewById<TabLayout>(R.id.downloadsTabs)!!.getTabAt(1)!!.select()
        return list(R.id.rvDownloadsVideos)!!
    }

    /** Picks a format in the format dialog (0: sd, 1: hd). */
    fun chooseFormat(index: Int) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, index, 0)
    }

    /** The download button of a row, looked up anew since a changed row may get a new holder. */
    fun button(rv: RecyclerView, row: Int): DownloadButton = rv.findViewHolderForAdapterPosition(row)!!.itemView.let { v ->
        listOf(R.id.btnDownloadProgram, R.id.btnDownloadVideo, R.id.btnDloadChannelStatus, R.id.btnDloadVideoStatus)
            .firstNotNullOf { v.findViewById<DownloadButton>(it) }
    }

    /** The button's state; null while the row is not laid out. */
    fun state(rv: RecyclerView, row: Int) = rv.findViewHolderForAdapterPosition(row)?.let { button(rv, row).currentState }

    /** The download manager's record of a download. */
    fun download(id: Int): Download? {
        var result: Download? = null
        var answered = false
        AppMain.fetch.getDownload(id) { result = it; answered = true }
        Steps.waitTicking { answered }
        return result
    }

    /** Answers the latest prompt (its listener runs from the looper). */
    fun answer(which: Int = AlertDialog.BUTTON_POSITIVE) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
