/*
 * Shows a single-choice list dialog and reports the checked item, its index and the stored setting
 * name to a listener on the parent fragment. The list, title, preselected value and setting name
 * are read lazily from arguments, so the dialog depends on being built through newInstance.
 */
package ru.torsanex.mobile.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import ru.torsanex.mobile.R

class SingleChoiseDialog : DialogFragment() {
    companion object {
        val LIST = "bundle_list"
        val TITLE = "bundle_title"
        val SELECTED = "bundle_selected"
        val SETTING_NAME = "bundle_settings_name"

        fun newInstance(title: String, list: List<String>?, selected: String?, settingName: String): SingleChoiseDialog {
            val dialog = SingleChoiseDialog()
            val bundle = Bundle()
            bundle.putString(TITLE, title)
            bundle.putString(SELECTED, selected)
            bundle.putString(SETTING_NAME, settingName)
            // A null list is not stored, which leaves list null and the dialog with no items.
            if (list != null)
                bundle.putStringArray(LIST, list.toTypedArray())
            dialog.arguments = bundle
            return dialog
        }
    }

    val list: Array<String>? by lazy {
        // arguments!! throws if the dialog was created without arguments.
        arguments!!.getStringArray(LIST)
    }

    val title: String? by lazy {
        arguments!!.getString(TITLE)
    }

    val selected: String? by lazy {
        arguments!!.getString(SELECTED)
    }

    val settingName: String by lazy {
        arguments!!.getString(SETTING_NAME)
    }

    var listener: OnSingleChoiseDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (parentFragment is OnSingleChoiseDialogListener) {
            listener = parentFragment as OnSingleChoiseDialogListener
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.DialogAppTheme)
        builder.setTitle(title)

        // indexOf gives -1 when selected is null or absent, and -1 tells the builder to check
        // nothing; for example, list [A, B, C] with selected B gives 1.
        val index = list?.indexOf(selected) ?: -1
        // With a null click listener, tapping an item only moves the check mark; the choice is
        // read when OK is pressed.
        builder.setSingleChoiceItems(list, index, null)

        builder.setPositiveButton(R.string.text_settings_dialog_button_ok) { dialog, _ ->
            val listView = (dialog as AlertDialog).listView
            // The position is -1 when nothing is checked; getOrNull then returns null and the
            // handler returns without notifying the listener.
            val position = listView.checkedItemPosition
            val item = list?.getOrNull(position) ?: return@setPositiveButton

            listener?.onSelected(item, position, settingName)
        }

        builder.setNegativeButton(R.string.text_settings_dialog_button_cancel) { _, _ ->

        }

        return builder.create()
    }

    interface OnSingleChoiseDialogListener {
        fun onSelected(selected: String, selectedIndex: Int, settingsName: String)
    }
}
