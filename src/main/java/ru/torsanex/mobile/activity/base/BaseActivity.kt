/*
 * Open base activity on AppCompatActivity that adds no behaviour of its own.
 */
package ru.torsanex.mobile.activity.base

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
