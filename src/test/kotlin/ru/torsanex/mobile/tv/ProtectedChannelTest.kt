package ru.torsanex.mobile.tv

import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.fragment.ExoFragment
import ru.torsanex.mobile.fragment.channel.ChannelViewFragment
import ru.torsanex.mobile.fragment.dialogs.ProtectCodeDialog
import ru.torsanex.mobile.storage.LocalBooleanSettings
import ru.torsanex.mobile.storage.UserStore
import stubs.server.StubServer

/** A protected channel asks for the code, retries with it and keeps it; "don't ask" reuses it. */
@RunWith(RobolectricTestRunner::class)
class ProtectedChannelTest {

    private fun open(): ChannelViewFragment =
        Steps.openChannel("Movies", "Night Cinema").fragment as ChannelViewFragment

    /** Waits for a code dialog other than [old], types [code], sets "don't ask" to [dontAsk] and presses OK. */
    private fun enterCode(view: ChannelViewFragment, old: ProtectCodeDialog?, code: String, dontAsk: Boolean): ProtectCodeDialog {
        fun shown() = (view.childFragmentManager.findFragmentByTag("pcode") as? ProtectCodeDialog)
            ?.takeIf { it !== old && it.dialog?.isShowing == true }
        Steps.waitFor { shown() != null }
        val shown = shown()!!
        val dialog = shown.dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.etPCode).setText(code)
        dialog.findViewById<CheckBox>(R.id.chbDontAskCode).isChecked = dontAsk
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return shown
    }

    private fun urlAsked(since: Int, code: String) = StubServer.requests.drop(since)
        .any { it.startsWith("/api/json/get_url?cid=202&") && it.contains("&protect_code=$code&") }

    private fun playing(view: ChannelViewFragment, server: String) {
        Steps.waitFor { view.childFragmentManager.findFragmentById(R.id.llExo) is ExoFragment }
        assertTrue(view.currentUrl!!.startsWith("$server/stream/202?"))
    }

    @Test
    fun asksForTheCodeAndKeepsIt() {
        val server = Steps.signedIn()
        val view = open()
        val first = enterCode(view, null, "0000", false)
        // a wrong code: the server still answers "protected", so the dialog comes again
        enterCode(view, first, "1234", true)
        playing(view, server)
        assertTrue(urlAsked(0, "0000") && urlAsked(0, "1234"))
        assertEquals("1234", UserStore.getInstance().getPcode())
        assertTrue(LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value)

        // "don't ask": the stored code goes with the first request and no dialog is shown
        val seen = StubServer.requests.size
        val again = open()
        playing(again, server)
        assertTrue(urlAsked(seen, "1234"))
        assertNull(again.childFragmentManager.findFragmentByTag("pcode"))
    }
}
