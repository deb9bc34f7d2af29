/*
 * Collects a login, a password and an optional server URL, signs in, and on success stores the
 * credentials and notifies the host. The host is registered as listener in onAttach only if it
 * implements LoginFragmentListener; otherwise a successful sign-in has no visible effect. The
 * server field starts hidden, is prefilled from UserStore and appears when the checkbox is ticked.
 */
package ru.torsanex.mobile.fragment.auth

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.transition.TransitionManager
import kotlinx.android.synthetic.main.fragment_login.*
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.storage.UserStore
import ru.torsanex.mobile.utils.DeviceIdItility
import ru.torsanex.mobile.utils.getTextWithTrim
import ru.torsanex.mobile.utils.isNotEmpty

class LoginFragment : SundukFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    var listener: LoginFragmentListener? = null

    interface LoginFragmentListener {
        fun onSuccessAuth()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginFragmentListener) {
            listener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnSignIn.setOnClickListener { onSingInClick() }
        chbServer.setOnCheckedChangeListener { _, isChecked ->
            TransitionManager.beginDelayedTransition(root)
            etServer.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        etServer.setText(UserStore.getInstance().getServer())
    }

    private fun onSingInClick() {
        // The infix and evaluates both checks, and if either field is empty the click does nothing
        // and shows no message.
        if (etLogin.isNotEmpty() and etPassword.isNotEmpty()) {
            if (etServer.visibility == View.VISIBLE) {
                val s = etServer.getTextWithTrim()
                if (!s.startsWith("http")) {
                    showSnackbar(R.string.toast_wrong_server)
                    return
                }
                // The server is saved and the network layer re-initialised before signIn, so the
                // request below is made after that switch.
                UserStore.getInstance().setServer(s)
                AppMain.reInitRetrofit()
            }
            signIn(etLogin.getTextWithTrim(), etPassword.getTextWithTrim())
        }
    }

    private fun signIn(login: String, password: String) {
        hideSoftKeyboard()
        val deviceId = DeviceIdItility.getInstance().getDeviceId()
        // The fourth argument is a fixed client string and the last is the device id. handleApi
        // takes this fragment as its IHandleApi, and credentials are stored only inside the
        // success block.
        AppMain.networkService.loginClient(login, password, "androidmobilev2", deviceId)
                .handleApi(this) {
                    UserStore.getInstance().setLogin(login)
                    UserStore.getInstance().setPassword(password)
                    listener?.onSuccessAuth()
                }
    }
}
