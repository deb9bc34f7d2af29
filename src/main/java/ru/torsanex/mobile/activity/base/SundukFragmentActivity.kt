/*
 * Hosts one fragment in the R.id.content container, reading it back from the fragment manager and
 * swapping it with a replace transaction.
 */
package ru.torsanex.mobile.activity.base

import androidx.fragment.app.Fragment
import ru.torsanex.mobile.R

open class SundukFragmentActivity : SundukActivity() {

  var fragment: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.content)
    set(fragment) {
      supportFragmentManager.beginTransaction()
          .replace(R.id.content, fragment!!)
          .commit()
    }

  override fun getLayoutId(): Int {
    return R.layout.activity_fragment
  }
}
