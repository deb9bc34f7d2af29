package ru.torsanex.mobile.activity.base

import android.os.Bundle

/**
 * Sets the layout named by getLayoutId as the content view.
 */
abstract class SundukActivity : BaseActivity() {

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
    }
}
