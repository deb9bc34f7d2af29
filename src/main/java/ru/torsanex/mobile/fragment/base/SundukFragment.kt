/*
 * Base for the app's fragments. Subclasses give a layout id, which onCreateView inflates, and they
 * inherit helpers for snackbars, the progress overlay and the keyboard. It implements IHandleApi,
 * so handleApi calls drive the progress and error display through these methods. Snackbars anchor
 * on the activity's coordinator view, which is looked up each time the view is created; without
 * it, messages are dropped.
 */
package ru.torsanex.mobile.fragment.base

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.base.SundukFragmentActivity
import ru.torsanex.mobile.interfaces.IHandleApi
import ru.torsanex.mobile.network.NetworkErrors

abstract class SundukFragment : BaseFragment(), IHandleApi {
    var mCoordinatorLayout: View? = null

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mCoordinatorLayout = activity?.findViewById(R.id.coordinator)
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return layoutInflater.inflate(getLayoutId(), container, false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    fun showSnackbar(text: String) {
        mCoordinatorLayout?.let {
            Snackbar.make(
                    it,
                    text,
                    Snackbar.LENGTH_SHORT
            ).apply {
                view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
            }.show()
        }
    }

    fun showSnackbar(text: Int) {
        showSnackbar(getString(text))
    }


    override fun showProgress() {
        // The overlay is toggled only when hosted by SundukFragmentActivity; under any other
        // activity these calls do nothing.
        if (activity is SundukFragmentActivity)
            activity?.findViewById<RelativeLayout>(R.id.rlProgress)?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        if (activity is SundukFragmentActivity)
            activity?.findViewById<RelativeLayout>(R.id.rlProgress)?.visibility = View.GONE
    }

    override fun showServerError(text: String?) {
        // A null message throws NullPointerException here.
        showSnackbar(text!!)
    }

    override fun showErrorByCode(error: NetworkErrors) {
        // getString needs an attached fragment, so a detached fragment ignores errors. Codes other
        // than the three below show nothing.
        if (!isAdded) return
        when (error) {
            NetworkErrors.NETWORK -> showSnackbar(R.string.error_network)
            NetworkErrors.TIMEOUT -> showSnackbar(R.string.error_timeout)
            NetworkErrors.UNKNOWN -> showSnackbar(R.string.error_unknown)
            else -> {}
        }
    }

    fun hideSoftKeyboard() {
        val activity = activity
        val focus = activity?.currentFocus
        // Without a focused view there is no window token, so nothing is hidden.
        if (activity != null && focus != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focus.windowToken, 0)
        }
    }
}
