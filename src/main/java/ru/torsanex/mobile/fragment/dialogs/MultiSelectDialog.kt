/*
 * Shows a titled multi-choice list built from a list of IdNameValue items and reports the checked
 * ones back to the parent fragment. The newInstance factory packs the title, both lists and a
 * request code into the arguments bundle, and the lazy fields unpack them on first use, so the
 * dialog must be created through newInstance. onCreate picks the listener from the parent
 * fragment, onCreateDialog pre-checks items whose id appears among the selected ones, and the OK
 * button sends the checked items with the request code.
 */
package ru.torsanex.mobile.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import ru.torsanex.mobile.R
import ru.torsanex.mobile.pojo.IdNameValue
import ru.torsanex.mobile.utils.BundleIds

class MultiSelectDialog : DialogFragment() {

    private val title by lazy { arguments!!.getString(BundleIds.DIALOG_TITLE) }
    private val allFilters by lazy { arguments!!.getParcelableArrayList<IdNameValue>(BundleIds.ALL_FILTERS) }
    private val selectedFilters by lazy { arguments!!.getParcelableArrayList<IdNameValue>(BundleIds.SELECTED_FILTERS) }
    private val requestCode by lazy { arguments!!.getInt(BundleIds.DIALOG_REQUEST_CODE) }

    /**
     * Stays null when the parent fragment does not implement OnMultiSelectListener, in which case
     * pressing OK reports nothing.
     */
    private var listener: OnMultiSelectListener? = null

    companion object {
        fun newInstance(
            title: String,
            allFilters: List<IdNameValue>,
            selectedFilters: List<IdNameValue>,
            requestCode: Int
        ): MultiSelectDialog {
            val dialog = MultiSelectDialog()

            val bundle = Bundle()
            bundle.putString(BundleIds.DIALOG_TITLE, title)
            bundle.putParcelableArrayList(BundleIds.ALL_FILTERS, ArrayList(allFilters))
            bundle.putParcelableArrayList(BundleIds.SELECTED_FILTERS, ArrayList(selectedFilters))
            bundle.putInt(BundleIds.DIALOG_REQUEST_CODE, requestCode)

            dialog.arguments = bundle

            return dialog
        }
    }

    interface OnMultiSelectListener {
        fun onSelected(list: List<IdNameValue>, requestCode: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (parentFragment is OnMultiSelectListener) {
            listener = parentFragment as OnMultiSelectListener
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.DialogAppTheme)

        builder.setTitle(title)

        // Matching is by id rather than by object equality, so with all ids [1, 2, 3] and selected
        // ids [3] the array is [false, false, true].
        val selectedPositions = allFilters.map { item ->
            !selectedFilters.none { it.id == item.id }
        }.toBooleanArray()

        // The click handler is empty because the list view tracks the checked state itself, and OK
        // reads that state.
        builder.setMultiChoiceItems(
            allFilters.map { it.name }.toTypedArray(),
            selectedPositions
        ) { _, _, _ -> }

        builder.setPositiveButton(R.string.text_settings_dialog_button_ok) { dialog, _ ->
            val selectedPositions = (dialog as AlertDialog).listView.checkedItemPositions

            val list = ArrayList<IdNameValue>()
            // Entries may hold false for items that were checked and then unchecked, hence the
            // valueAt test; each key is a position in allFilters, and keys come in ascending
            // order, so the result keeps the list order.
            for (i in 0 until selectedPositions.size()) {
                val key = selectedPositions.keyAt(i)

                if (selectedPositions.valueAt(i))
                    list.add(allFilters[key])
            }

            listener?.onSelected(list, requestCode)
        }
        builder.setNegativeButton(R.string.text_settings_dialog_button_cancel) { _, _ -> }

        return builder.create()
    }
}
