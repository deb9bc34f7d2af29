/*
 * Routes the launch once creation has finished: an authorized user goes to MainActivity and anyone
 * else to LoginActivity. It then finishes itself, so it does not stay on the back stack.
 */
package ru.torsanex.mobile.activity

import android.os.Bundle
import org.jetbrains.anko.startActivity
import ru.torsanex.mobile.activity.base.BaseActivity
import ru.torsanex.mobile.storage.UserStore

class SplashActivity : BaseActivity() {

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        if (UserStore.getInstance().isAuthorized()) {
            startActivity<MainActivity>()
        } else {
            startActivity<LoginActivity>()
        }

        finish()
    }
}
