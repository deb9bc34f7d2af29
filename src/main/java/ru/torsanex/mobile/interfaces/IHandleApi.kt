/*
 * Screen callbacks the shared API handler uses to show progress and errors.
 */
package ru.torsanex.mobile.interfaces

import ru.torsanex.mobile.network.NetworkErrors

interface IHandleApi {

    fun hideProgress()

    fun showServerError(message: String?)

    fun showProgress()

    fun showErrorByCode(code: NetworkErrors)

}
