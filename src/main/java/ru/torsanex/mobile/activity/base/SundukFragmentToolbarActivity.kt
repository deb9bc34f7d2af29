/*
 * Extends the fragment host with a toolbar layout, installs the toolbar as the action bar with a
 * back arrow that calls onBackPressed, and offers helpers to set the title and switch two toolbar
 * views. The toolbar lookups in onCreate run after super.onCreate and need R.id.toolbar to be
 * present by then. onCreate finishes by calling hasOptionsMenu(false), so the options view starts
 * hidden.
 */
package ru.torsanex.mobile.activity.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import ru.torsanex.mobile.R

abstract class SundukFragmentToolbarActivity : SundukFragmentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_arrow)
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    hasOptionsMenu(false)
  }

  fun setScreenTitle(@StringRes idRes: Int) {
    val title = getString(idRes)
    setScreenTitle(title)
  }

  /**
   * Writes the tvTitle view inside the toolbar rather than the action bar title; the
   * string-resource overload resolves the text and forwards here.
   */
  fun setScreenTitle(title: String) {
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    val textView = toolbar.findViewById<TextView>(R.id.tvTitle)
    textView.text = title
  }

  fun hasOptionsMenu(hasOptions: Boolean) {
    val toolbar = findViewById<Toolbar>(R.id.toolbar)

    // If the layout has no toolbar, findViewById returns null and nothing changes.
    if (toolbar != null) {
      if (hasOptions) {
        // true hides kostil and shows kostil2, but false only hides kostil2, so after a true call
        // kostil stays hidden.
        toolbar.findViewById<View>(R.id.kostil).visibility = View.GONE
        toolbar.findViewById<View>(R.id.kostil2).visibility = View.VISIBLE
      } else {
        toolbar.findViewById<View>(R.id.kostil2).visibility = View.GONE
      }
    }
  }

  override fun getLayoutId(): Int {
    return R.layout.activity_toolbar_fragment
  }
}
