/*
 * Hosts LoginFragment and acts as its listener. When the fragment reports a successful sign-in, it
 * opens MainActivity and finishes itself, so Back does not return to the login screen.
 */
package ru.torsanex.mobile.activity

import android.os.Bundle

import org.jetbrains.anko.startActivity

import ru.torsanex.mobile.activity.base.SundukFragmentActivity
import ru.torsanex.mobile.fragment.auth.LoginFragment

class LoginActivity : SundukFragmentActivity(), LoginFragment.LoginFragmentListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragment = LoginFragment()
    }

    override fun onSuccessAuth() {
        startActivity<MainActivity>()
        finish()
    }
}
