/*
 * Forwards title and options-menu changes to the host activity only when it is a
 * SundukFragmentToolbarActivity; under other hosts these calls do nothing.
 */
package ru.torsanex.mobile.fragment.base

import ru.torsanex.mobile.activity.base.SundukFragmentToolbarActivity

abstract class SundukToolbarFragment : SundukFragment() {

    /**
     * The resource is resolved with getString, so the fragment must be attached.
     */
    fun setTitle(idRes: Int) {
        setTitle(getString(idRes))
    }

    fun setTitle(title: String) {
        if (activity is SundukFragmentToolbarActivity)
            (activity as SundukFragmentToolbarActivity).setScreenTitle(title)
    }

    fun hasOptionsMenu(has: Boolean) {
        if (activity is SundukFragmentToolbarActivity)
            (activity as SundukFragmentToolbarActivity).hasOptionsMenu(has)
    }
}
