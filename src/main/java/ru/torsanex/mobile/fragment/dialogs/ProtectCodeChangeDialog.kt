/*
 * Collects the current code, a new code and its confirmation, and sends a change request when the
 * user taps Change. onCreate takes the success listener and the IHandleApi UI handler from the
 * parent fragment when it implements those interfaces. onCreateDialog inflates the layout and
 * binds the three lateinit fields through initUI before the dialog is shown. The button handler
 * then trims the inputs and calls sendChangeRequest.
 */
package ru.torsanex.mobile.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.interfaces.IHandleApi
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.storage.ServerListSettings
import ru.torsanex.mobile.utils.getTextWithTrim

class ProtectCodeChangeDialog : DialogFragment() {

    /**
     * Both stay null unless the parent fragment implements the matching interface; they are
     * public, so a caller can also set them directly.
     */
    var listener: OnProtectCodeChangeListener? = null
    var uiHandler: IHandleApi? = null

    lateinit var etCode: EditText
    lateinit var etCodeNew: EditText
    lateinit var etCodeNewConfirm: EditText

    companion object {
        fun newInstance(): ProtectCodeChangeDialog {
            return ProtectCodeChangeDialog()
        }
    }

    interface OnProtectCodeChangeListener {
        fun onCodeChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (parentFragment is OnProtectCodeChangeListener) {
            listener = parentFragment as OnProtectCodeChangeListener
        }
        if (parentFragment is IHandleApi) {
            uiHandler = parentFragment as IHandleApi
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.DialogAppTheme)
        builder.setTitle(R.string.text_settings_dialog_code_change_title)

        val view = View.inflate(context, R.layout.dialog_protect_code_change, null)
        builder.setView(view)

        builder.setPositiveButton(R.string.text_settings_dialog_button_change) { _, _ ->
            val code = etCode.getTextWithTrim()
            val codeNew = etCodeNew.getTextWithTrim()
            val codeNewConfirm = etCodeNewConfirm.getTextWithTrim()
            sendChangeRequest(code, codeNew, codeNewConfirm)
        }
        builder.setNegativeButton(R.string.text_settings_dialog_button_cancel) { _, _ -> }

        // Binding here, before create, means the lateinit fields are set by the time the Change
        // button can be pressed; reading them unbound would throw.
        initUI(view)

        return builder.create()
    }

    private fun initUI(dialogView: View?) {
        dialogView?.let {
            etCode = it.findViewById(R.id.etPCode)
            etCodeNew = it.findViewById(R.id.etPCodeNew)
            etCodeNewConfirm = it.findViewById(R.id.etPCodeNewConfirm)
        }
    }

    private fun sendChangeRequest(code: String, codeNew: String, codeNewConfirm: String) {
        // The request carries the key ServerListSettings.PCODE plus the three trimmed strings, and
        // the uiHandler may be null; the lambda notifies the listener, if one is set, through
        // handleApi.
        handleApi(
            AppMain.networkService.changePCode(
                ServerListSettings.PCODE.key,
                code,
                codeNew,
                codeNewConfirm
            ),
            uiHandler,
            { listener?.onCodeChanged() }
        )
    }
}
