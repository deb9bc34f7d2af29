/*
 * Walks the protect-code box through a rejected code, an accepted code and unchecking, then
 * changes the code through a second dialog. Local fill finds a dialog by fragment tag through
 * Steps.dialog, types each text into the field with the paired view id and presses OK. Results are
 * read from LocalBooleanSettings, UserStore and, for the change, StubServer's own pcode setting.
 */
package ru.torsanex.mobile.settings

import android.app.AlertDialog
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import ru.torsanex.mobile.fragment.settings.SettingsFragment
import ru.torsanex.mobile.storage.LocalBooleanSettings
import ru.torsanex.mobile.storage.UserStore
import stubs.server.StubServer

/** "Don't ask for the code" needs the server's code; unchecking forgets it; the code can be changed. */
@RunWith(RobolectricTestRunner::class)
class ProtectCodeTest {

    @Test
    fun protectCodeSettings() {
        Steps.signedIn()
        val f: SettingsFragment = Steps.mainTab(R.id.action_settings)
        val box = f.requireView().findViewById<CheckedTextView>(R.id.tvAppProtectCodeAsk)
        fun fill(tag: String, vararg texts: Pair<Int, String>) {
            val dialog = Steps.dialog(f.childFragmentManager, tag)
            texts.forEach { (id, text) -> dialog.findViewById<EditText>(id).setText(text) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Clicking the box opens the code dialog instead of checking it at once.
        box.performClick()
        fill("code", R.id.etPCode to "0000")
        // The code is rejected: the snackbar appears and neither the box nor the stored flag
        // changes.
        Steps.waitFor { Steps.snackbar(f.requireActivity()) == "Wrong protect code" }
        assertFalse(box.isChecked || LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value)
        box.performClick()
        // This code is accepted, so the box checks and the code is kept in UserStore.
        fill("code", R.id.etPCode to "1234")
        Steps.waitFor { box.isChecked }
        assertTrue(LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value)
        assertEquals("1234", UserStore.getInstance().getPcode())
        // Unchecking needs no dialog: the box and flag clear at once and the stored code is
        // emptied.
        box.performClick()
        assertFalse(box.isChecked || LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value)
        assertEquals("", UserStore.getInstance().getPcode())

        f.requireView().findViewById<View>(R.id.tvAppProtectCodeChange).performClick()
        // The old code followed by the new one typed twice; the wait needs both the server value
        // and the snackbar, so a change made only locally would not pass.
        fill("changeCode", R.id.etPCode to "1234", R.id.etPCodeNew to "5678", R.id.etPCodeNewConfirm to "5678")
        Steps.waitFor { StubServer.setting("pcode") == "5678" && Steps.snackbar(f.requireActivity()) == "Protect code changed" }
    }
}
