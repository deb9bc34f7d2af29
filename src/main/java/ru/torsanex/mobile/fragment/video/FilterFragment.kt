/*
 * Lets the user edit the shared video filter state in AppMain.currentFilters and sends it back to
 * the hosting activity. Each filter row opens a dialog. The sort row shows its choices straight
 * away, while the list rows first fetch their options through AppMain.networkService and then show
 * a MultiSelectDialog. Dialog results come back through the two onSelected callbacks, which write
 * into currentFilters and call updateContent to redraw every row. Because updateContent uses
 * requireView, it works only while the fragment's view exists.
 */
package ru.torsanex.mobile.fragment.video

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.annotation.StringRes

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.fragment.dialogs.MultiSelectDialog
import ru.torsanex.mobile.fragment.dialogs.SingleChoiseDialog
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.pojo.IdNameValue
import ru.torsanex.mobile.view.FilterView

class FilterFragment : SundukFragment(), MultiSelectDialog.OnMultiSelectListener,
    SingleChoiseDialog.OnSingleChoiseDialogListener {

    /**
     * Each code ties one MultiSelectDialog to the filter field that its result is written into by
     * onSelected.
     */
    private val REQUEST_CODE_GENRES = 1
    private val REQUEST_CODE_TYPES = 2
    private val REQUEST_CODE_RATE_I = 3
    private val REQUEST_CODE_RATE_K = 4
    private val REQUEST_CODE_YEARS = 5

    private val SELECT = "Select"

    /**
     * The requestCode picks which filter list is replaced by a mutable copy of the chosen items. A
     * code outside these five is ignored, and no redraw happens.
     */
    override fun onSelected(list: List<IdNameValue>, requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_GENRES -> {
                AppMain.currentFilters.genres = list.toMutableList()
                updateContent()
            }
            REQUEST_CODE_TYPES -> {
                AppMain.currentFilters.types = list.toMutableList()
                updateContent()
            }
            REQUEST_CODE_YEARS -> {
                AppMain.currentFilters.years = list.toMutableList()
                updateContent()
            }
            REQUEST_CODE_RATE_I -> {
                AppMain.currentFilters.rateIMDB = list.toMutableList()
                updateContent()
            }
            REQUEST_CODE_RATE_K -> {
                AppMain.currentFilters.rateKinoPoisk = list.toMutableList()
                updateContent()
            }
        }
    }

    /**
     * The selectedIndex is looked up in vod_sorting_values, while the dialog lists vod_sorting, so
     * both arrays must be in the same order. For example, picking the third display name stores
     * the third system value. The selected and settingsName arguments are not used.
     */
    override fun onSelected(selected: String, selectedIndex: Int, settingsName: String) {
        AppMain.currentFilters.sort =
            resources.getStringArray(R.array.vod_sorting_values)[selectedIndex]
        updateContent()
    }

    override fun getLayoutId(): Int = R.layout.fragment_filters

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fills every row from the current filters before any click, so choices already made show
        // at once.
        updateContent()


        requireView().findViewById<FilterView>(R.id.fvSort).setOnClickListener {
            val title = getString(R.string.text_filters_sort)
            val allVariants = resources.getStringArray(R.array.vod_sorting).toList()

            // Passes the display name of the current sort and the key "sort" along with the full
            // list of choices.
            SingleChoiseDialog.newInstance(title, allVariants, filterNormalName(), "sort")
                .show(childFragmentManager, SELECT)
        }

        requireView().findViewById<FilterView>(R.id.fvGenres).setOnClickListener {
            getList("vod_genres", R.string.text_filters_genres)
        }

        requireView().findViewById<FilterView>(R.id.fvType).setOnClickListener {
            getList("vod_types", R.string.text_filters_type)
        }

        requireView().findViewById<FilterView>(R.id.fvRateI).setOnClickListener {
            getList("vod_imdb", R.string.text_filters_imdb)
        }

        requireView().findViewById<FilterView>(R.id.fvRateK).setOnClickListener {
            getList("vod_kinopoisk", R.string.text_filters_kinopoisk)
        }

        requireView().findViewById<FilterView>(R.id.fvYears).setOnClickListener {
            getList("vod_years", R.string.text_filters_years)
        }

        // Nothing is saved here because each dialog result has already been written to
        // AppMain.currentFilters. RESULT_OK only tells the caller to use them.
        requireView().findViewById<Button>(R.id.btFiltersApply).setOnClickListener {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }

        requireView().findViewById<Button>(R.id.btFiltersClear).setOnClickListener {
            // After clearing, the redraw shows the "all" text for every list that is now empty.
            AppMain.currentFilters.clear()
            updateContent()
        }
    }

    /**
     * The dialog is chosen by the first non-empty list in the response, checked in the order
     * types, genres, years, imdb, kinopoisk, not by the type argument. For example, a reply
     * holding only genres opens the genre dialog with REQUEST_CODE_GENRES. If every list is empty,
     * no dialog opens.
     */
    private fun getList(type: String, @StringRes titleResId: Int){
        handleApi(AppMain.networkService.getFilterList(type), this) { filterList ->
            val title = getString(titleResId)
            when {
                filterList.types.isNotEmpty() -> {
                    MultiSelectDialog.newInstance(title, filterList.types, AppMain.currentFilters.types, REQUEST_CODE_TYPES)
                        .show(childFragmentManager, SELECT)
                }
                filterList.genres.isNotEmpty() -> {
                    MultiSelectDialog.newInstance(title, filterList.genres, AppMain.currentFilters.genres, REQUEST_CODE_GENRES)
                        .show(childFragmentManager, SELECT)
                }
                filterList.years.isNotEmpty() -> {
                    MultiSelectDialog.newInstance(title, filterList.years, AppMain.currentFilters.years, REQUEST_CODE_YEARS)
                        .show(childFragmentManager, SELECT)
                }
                filterList.imdb.isNotEmpty() -> {
                    MultiSelectDialog.newInstance(title, filterList.imdb, AppMain.currentFilters.rateIMDB, REQUEST_CODE_RATE_I)
                        .show(childFragmentManager, SELECT)
                }
                filterList.kinopoisk.isNotEmpty() -> {
                    MultiSelectDialog.newInstance(title, filterList.kinopoisk, AppMain.currentFilters.rateKinoPoisk, REQUEST_CODE_RATE_K)
                        .show(childFragmentManager, SELECT)
                }
            }
        }
    }

    /**
     * An empty selection means no restriction and shows the "all" text. Otherwise the names are
     * joined, so [Drama, Comedy] becomes "Drama, Comedy".
     */
    private fun listToString(list: List<IdNameValue>): String {
        return if (list.isEmpty()) getString(R.string.text_filters_all)
        else list.joinToString(", ", "", "") { it.name }
    }

    /**
     * Every row is redrawn from AppMain.currentFilters. requireView throws if this runs when no
     * view exists.
     */
    private fun updateContent() {
        requireView().findViewById<FilterView>(R.id.fvSort).setContent(filterNormalName())
        requireView().findViewById<FilterView>(R.id.fvGenres).setContent(listToString(AppMain.currentFilters.genres))
        requireView().findViewById<FilterView>(R.id.fvType).setContent(listToString(AppMain.currentFilters.types))
        requireView().findViewById<FilterView>(R.id.fvYears).setContent(listToString(AppMain.currentFilters.years))
        requireView().findViewById<FilterView>(R.id.fvRateI).setContent(listToString(AppMain.currentFilters.rateIMDB))
        requireView().findViewById<FilterView>(R.id.fvRateK).setContent(listToString(AppMain.currentFilters.rateKinoPoisk))
    }

    // Maps the stored sort value to its display name, falling back to the first entry
    private fun filterNormalName(): String {
        val normalNames = resources.getStringArray(R.array.vod_sorting)
        val systemNames = resources.getStringArray(R.array.vod_sorting_values)

        val index = systemNames.withIndex().find { (_, v) ->
            v == AppMain.currentFilters.sort
        }?.index

        return normalNames[index ?: 0]
    }
}
