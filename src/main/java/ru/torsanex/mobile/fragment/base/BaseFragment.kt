/*
 * Root fragment type; it only calls the platform Fragment's onCreate.
 */
package ru.torsanex.mobile.fragment.base

import android.os.Bundle
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
