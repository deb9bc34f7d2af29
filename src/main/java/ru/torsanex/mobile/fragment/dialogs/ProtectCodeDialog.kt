/*
 * Shows a code-entry dialog that works in one of two modes, chosen by whether its arguments hold a
 * code. With a stored code, it compares the typed text to it and reports the result. Without one,
 * it passes the typed text on and can save the don't-ask checkbox. Listeners come from the parent
 * fragment in onCreate, and onCreateDialog routes both the OK button and the keyboard Done action
 * through this compare-or-pass-on step.
 */
package ru.torsanex.mobile.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import ru.torsanex.mobile.R
import ru.torsanex.mobile.storage.LocalBooleanSettings

class ProtectCodeDialog : DialogFragment() {
    companion object {
        val CODE = "bundle_code"

        /**
         * Without arguments, validateMode is false, so the dialog only collects a new code.
         */
        fun newInstance(): ProtectCodeDialog {
            return ProtectCodeDialog()
        }

        /**
         * Storing the code in arguments keeps it across fragment recreation and turns on validate
         * mode, because validateMode checks for this key.
         */
        fun newInstance(code: String): ProtectCodeDialog {
            val dialog = ProtectCodeDialog()
            val bundle = Bundle()
            bundle.putString(CODE, code)
            dialog.arguments = bundle
            return dialog
        }
    }

    lateinit var etCode: EditText
    lateinit var checkBox: CheckBox

    var listenerOnCodeEnter: OnProtectCodeEnterListener? = null
    var listenerOnCodeValidate: OnProtectCodeValidateListener? = null

    /**
     * Lazily read code to compare against; it is null when the dialog has no arguments.
     */
    val validCode: String? by lazy {
        arguments?.getString(CODE)
    }

    // The dialog checks the entered code only when it was created with a code to compare against
    val validateMode: Boolean by lazy {
        arguments?.containsKey(CODE) ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the parent fragment is checked. If it implements neither interface, the listeners
        // stay null and the safe calls below do nothing.
        if (parentFragment is OnProtectCodeEnterListener) {
            listenerOnCodeEnter = parentFragment as OnProtectCodeEnterListener
        }

        if (parentFragment is OnProtectCodeValidateListener) {
            listenerOnCodeValidate = parentFragment as OnProtectCodeValidateListener
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.DialogAppTheme)
        builder.setTitle(R.string.text_settings_dialog_code_title)
        val dialogView = View.inflate(context, R.layout.dialog_protect_code, null)
        builder.setView(dialogView)

        builder.setPositiveButton(R.string.text_settings_dialog_button_ok) { _, _ ->
            val code = etCode.text.toString()
            if (validateMode) {
                // Plain string equality; a null validCode never matches, since the typed text is
                // always a non-null String.
                val isValid = validCode == code
                listenerOnCodeValidate?.isCodeValid(isValid, code)
                if (isValid)
                    dismiss()
            } else {
                // The don't-ask preference is written only in enter mode, the only mode where the
                // checkbox is visible.
                LocalBooleanSettings.NOT_ASK_PROTECT_CODE.saveValue(checkBox.isChecked)

                listenerOnCodeEnter?.onCodeEntered(code)
            }
        }

        builder.setNegativeButton(R.string.text_settings_dialog_button_cancel) { _, _ ->

        }

        // This must run before the clicks can fire, because etCode and checkBox are lateinit and
        // the button handlers read them.
        initUI(dialogView)

        return builder.create()
    }

    private fun initUI(dialogView: View?) {
        if (dialogView == null)
            return

        etCode = dialogView.findViewById(R.id.etPCode)
        checkBox = dialogView.findViewById(R.id.chbDontAskCode)
        checkBox.visibility = if (!validateMode) View.VISIBLE else View.GONE
        checkBox.isChecked = LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value
        // Returning true consumes the Done action; any other action returns false so the editor
        // keeps its default handling.
        etCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val code = etCode.text.toString()
                if (validateMode) {
                    val isValid = validCode == code
                    listenerOnCodeValidate?.isCodeValid(isValid, code)
                    if (isValid)
                        dismiss()
                } else {
                    listenerOnCodeEnter?.onCodeEntered(code)
                }
                true
            } else {
                false
            }
        }
    }

    interface OnProtectCodeEnterListener {
        fun onCodeEntered(code: String)
    }

    interface OnProtectCodeValidateListener {
        fun isCodeValid(valid: Boolean, code: String)
    }

}
