/*
 * Checks the Settings tab end to end. Local box clicks a CheckedTextView and returns its new
 * state, so one expression both toggles and asserts. The Wi-Fi-only part registers an
 * AppFetchListener that records queued-while-waiting and completed events, showing a download held
 * back until the box is cleared. The backup API part reads the error of a channel request to see
 * which host the client used. A loop over four list settings checks each dialog's preselected
 * choice, picks another and waits for it to be saved; the saved video format is then seen in a
 * channel's get_url request.
 */
package ru.torsanex.mobile.settings

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Request
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.activity.ChannelViewActivity
import ru.torsanex.mobile.fragment.settings.SettingsFragment
import ru.torsanex.mobile.network.fetch.AppFetchListener
import ru.torsanex.mobile.storage.LocalBooleanSettings
import ru.torsanex.mobile.storage.LocalListSettings
import ru.torsanex.mobile.utils.BundleIds
import stubs.server.StubServer

/** The Settings tab saves its boxes, the server's settings and the stream format; shows the version. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun savesSettings() {
        val server = Steps.signedIn()
        val f: SettingsFragment = Steps.mainTab(R.id.action_settings)
        val v = f.requireView()
        val ctx = f.requireContext()
        // apply clicks first, so the value is the state after the toggle: true means the box has
        // just become checked.
        fun box(id: Int) = v.findViewById<CheckedTextView>(id).apply { performClick() }.isChecked
        assertEquals("Version 1.0", v.findViewById<TextView>(R.id.tvVersion).text.toString())
        // One click must leave both the view and the stored flag false; the || fails the test if
        // either still says true.
        assertFalse(box(R.id.tvNetworkSpeedtestAsk) || LocalBooleanSettings.ASK_SPEEDTEST.value)
        assertFalse(box(R.id.tvAppAutoLogin) || LocalBooleanSettings.AUTOLOGIN.value)

        // Wi-Fi only: a download waits on the mobile network until the box is cleared
        val events = mutableListOf<String>()
        AppMain.fetch.addListener(object : AppFetchListener() {
            // Only queued events with waitingOnNetwork set are recorded, so a download that starts
            // at once adds nothing.
            override fun onQueued(download: Download, waitingOnNetwork: Boolean) { if (waitingOnNetwork) events += "wait" }
            override fun onCompleted(download: Download) { events += "done" }
        })
        assertTrue(box(R.id.tvNetworkWifiOnly) && LocalBooleanSettings.WIFI_ONLY.value)
        AppMain.fetch.enqueue(Request(server + "/download/101/1", File(ctx.filesDir, "w").path))
        Steps.waitFor { "wait" in events }
        // Done is checked as absent right after the click and only awaited next, so completion
        // must follow clearing the box.
        assertFalse(box(R.id.tvNetworkWifiOnly) || "done" in events)
        Steps.waitFor { "done" in events }

        // backup API: the rebuilt client asks the backup host
        assertTrue(box(R.id.tvAppBackupApi))
        // runCatching captures the failure instead of ending the test; blockingFirst makes the
        // call synchronous.
        val error = runCatching { AppMain.networkService.getChannels().blockingFirst() }.exceptionOrNull()
        // The error text names the host the request went to, and also serves as the failure
        // message.
        assertTrue(error.toString(), error.toString().contains("iptv.backup-host.example"))
        // Clearing the box returns later requests to the normal API.
        assertFalse(box(R.id.tvAppBackupApi))

        // each list shows the saved choice; a new choice is saved on the server or locally
        for ((id, saved, pick) in listOf<Triple<Int, () -> String?, String>>(
            Triple(R.id.tvNetworkServer, { StubServer.setting("stream_server") }, "USA North"),
            Triple(R.id.tvSubBufferTime, { StubServer.setting("http_caching") }, "3000"),
            Triple(R.id.tvSubTimezone, { StubServer.setting("timezone") }, "+5"),
            Triple(R.id.tvSubVideoFormat, { LocalListSettings.TV_FORMAT.getSavedTitle(ctx) }, "HLS"))) {
            v.findViewById<View>(id).performClick()
            val dialog = Steps.dialog(f.childFragmentManager, "settings")
            val list = dialog.listView
            // Labels come from the adapter items' toString, and checkedItemPosition indexes this
            // list to find the preselected one.
            val items = (0 until list.count).map { list.adapter.getItem(it).toString() }
            assertEquals(saved(), items[list.checkedItemPosition])
            // Clicks the item at the index of the wanted label; indexOf gives -1 if the label is
            // missing.
            list.performItemClick(null, items.indexOf(pick), 0)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Waits until the stored value equals the pick and the snackbar confirms, covering
            // both the server and the local path.
            Steps.waitFor { saved() == pick && Steps.snackbar(f.requireActivity()) == "Settings saved" }
        }
        // Opens the channel directly with id, name and an empty logo; its get_url request must
        // carry hls in lower case, though the dialog showed HLS.
        Steps.launch<ChannelViewActivity>(Intent(ctx, ChannelViewActivity::class.java).putExtra(BundleIds.CHANNEL_ID, "101")
            .putExtra(BundleIds.CHANNEL_NAME, "First News").putExtra(BundleIds.CHANNEL_LOGO, ""))
        Steps.waitFor { StubServer.requests.any { it.startsWith("/api/json/get_url?cid=101&stream_protocol=hls") } }
    }
}
