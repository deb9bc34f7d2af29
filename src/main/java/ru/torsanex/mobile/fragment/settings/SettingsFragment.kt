/*
 * Builds a settings screen that mirrors stored boolean flags into check boxes, attaches a handler
 * to every row, and sends list choices through a single-choice dialog. Server-backed lists are
 * fetched over the network before their dialog opens, while local lists are read from string
 * arrays. The chosen item comes back through onSelected, which saves it to the server, to local
 * storage, or both, depending on which lookup matches the setting name. The protect-code rows open
 * two more dialogs, whose results arrive in isCodeValid and onCodeChanged. Logout wipes the stored
 * user state and then restarts the app at the login screen.
 */
package ru.torsanex.mobile.fragment.settings

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView

import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.intentFor

import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.LoginActivity
import ru.torsanex.mobile.activity.SpeedTestActivity
import ru.torsanex.mobile.db.downloads.DownloadsDatabase
import ru.torsanex.mobile.fragment.base.SundukFragment
import ru.torsanex.mobile.fragment.dialogs.ProtectCodeChangeDialog
import ru.torsanex.mobile.fragment.dialogs.ProtectCodeDialog
import ru.torsanex.mobile.fragment.dialogs.SingleChoiseDialog
import ru.torsanex.mobile.network.fetch.FetchManager
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.storage.CookiesStore
import ru.torsanex.mobile.storage.LocalBooleanSettings
import ru.torsanex.mobile.storage.LocalListSettings
import ru.torsanex.mobile.storage.ServerListSettings
import ru.torsanex.mobile.storage.SettingsStore
import ru.torsanex.mobile.storage.UserStore

/**
 * The three listener interfaces are implemented here, and their callbacks are handled by
 * onSelected, isCodeValid and onCodeChanged below.
 */
class SettingsFragment : SundukFragment(),
    SingleChoiseDialog.OnSingleChoiseDialogListener,
    ProtectCodeDialog.OnProtectCodeValidateListener,
    ProtectCodeChangeDialog.OnProtectCodeChangeListener {
    override fun getLayoutId() = R.layout.fragment_settings

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //CHECKBOXES
        requireView().findViewById<CheckedTextView>(R.id.tvNetworkSpeedtestAsk).isChecked = LocalBooleanSettings.ASK_SPEEDTEST.value
        requireView().findViewById<CheckedTextView>(R.id.tvAppAutoLogin).isChecked = LocalBooleanSettings.AUTOLOGIN.value
        requireView().findViewById<CheckedTextView>(R.id.tvAppBackupApi).isChecked = LocalBooleanSettings.BACKUP_API.value
        // This box shows NOT_ASK_PROTECT_CODE, so a checked box means the protect code is not
        // asked for.
        requireView().findViewById<CheckedTextView>(R.id.tvAppProtectCodeAsk).isChecked = LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value
        requireView().findViewById<CheckedTextView>(R.id.tvNetworkWifiOnly).isChecked = LocalBooleanSettings.WIFI_ONLY.value

        //OnCLICK EVENTS
        requireView().findViewById<TextView>(R.id.tvNetworkServer).setOnClickListener { onNetworkServerClick() }
        requireView().findViewById<CheckedTextView>(R.id.tvNetworkSpeedtestAsk).setOnClickListener { onNetworkSpeedtestAskClick() }
        requireView().findViewById<CheckedTextView>(R.id.tvNetworkWifiOnly).setOnClickListener { onNetworkWifiOnlyClick() }

        requireView().findViewById<TextView>(R.id.tvNetworkSpeedtest).setOnClickListener { onSpeedTestClick() }

        requireView().findViewById<CheckedTextView>(R.id.tvAppAutoLogin).setOnClickListener { onAppAutologinClick() }
        requireView().findViewById<CheckedTextView>(R.id.tvAppBackupApi).setOnClickListener { onAppBackupApiClick() }
        requireView().findViewById<CheckedTextView>(R.id.tvAppProtectCodeAsk).setOnClickListener { onAppProtectCodeAskClick() }
        requireView().findViewById<TextView>(R.id.tvAppProtectCodeChange).setOnClickListener { onAppProtectCodeChangeClick() }

        requireView().findViewById<TextView>(R.id.tvLogout).setOnClickListener { onLogoutClick() }

        requireView().findViewById<TextView>(R.id.tvSubVideoFormat).setOnClickListener { onSubVideoFormat() }
        requireView().findViewById<TextView>(R.id.tvSubArchiveFormat).setOnClickListener { onSubArchiveFormat() }
        requireView().findViewById<TextView>(R.id.tvSubBufferTime).setOnClickListener { onSubBufferTimeClick() }
        requireView().findViewById<TextView>(R.id.tvSubDelay).setOnClickListener { onSubDelayClick() }

        requireView().findViewById<TextView>(R.id.tvSubBitrateVideoteka).setOnClickListener { onSubBitrateClick() }
        requireView().findViewById<TextView>(R.id.tvSubBitrateSD).setOnClickListener { onSubBitrateSDClick() }
        requireView().findViewById<TextView>(R.id.tvSubBitrateHD).setOnClickListener { onSubBitrateHDClick() }
        requireView().findViewById<TextView>(R.id.tvSubBitrateArchiveSD).setOnClickListener { onSubBitrateArchiveSDClick() }
        requireView().findViewById<TextView>(R.id.tvSubBitrateArchiveHD).setOnClickListener { onSubBitrateArchiveHDClick() }

        requireView().findViewById<TextView>(R.id.tvSubTimezone).setOnClickListener { onSubTimezoneClick() }

        // The package info is used only for the version label. With no context the result is null,
        // and a null version name is passed into the format.
        val packageInfo = if (context != null && context?.packageManager != null)
            context?.packageManager?.getPackageInfo(context?.packageName, 0)
        else null

        requireView().findViewById<TextView>(R.id.tvVersion).text =
            String.format(resources.getString(R.string.format_version), packageInfo?.versionName)
    }

    /**
     * Nothing is cleared unless the positive button is pressed. The negative button only closes
     * the dialog.
     */
    private fun onLogoutClick() {
        AlertDialog.Builder(context, R.style.DialogAppTheme)
            .setTitle(R.string.text_settings_logout_title)
            .setMessage(R.string.text_settings_logout_message)
            .setPositiveButton(R.string.text_settings_logout_yes) { _, _ ->
                AppMain.currentFilters.clear()
                // Filters, settings, cookies, user data, the downloads database and all fetch
                // downloads are cleared before leaving this screen.
                SettingsStore.getInstance().clear()
                CookiesStore.getInstance().clear()
                UserStore.getInstance().clear()
                DownloadsDatabase.clear()
                AppMain.fetch.deleteAll()
                // The current activity is finished, then LoginActivity is started with NEW_TASK
                // and CLEAR_TASK, which drops the old task so that login becomes its root.
                activity?.finish()
                startActivity(
                    requireActivity().intentFor<LoginActivity>().apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) }
                )
            }
            .setNegativeButton(R.string.text_settings_logout_no) { _, _ -> }
            .show()
    }

    private fun onAppProtectCodeChangeClick() {
        ProtectCodeChangeDialog.newInstance()
            .show(childFragmentManager, "changeCode")
    }

    /**
     * STREAM_SERVER takes its own branch in loadSettingsAndShowDialog, which uses
     * getSettingsServers and shows item descriptions.
     */
    private fun onNetworkServerClick() {
        loadSettingsAndShowDialog(R.string.text_settings_server, ServerListSettings.STREAM_SERVER)
    }

    /**
     * When the code is currently not asked, the flag is toggled back to asking and the stored
     * pcode is set to an empty string. Otherwise the flag is not changed here: the PCODE server
     * value is fetched and handed to ProtectCodeDialog, and the flag is set only later, in
     * isCodeValid, after a valid entry.
     */
    private fun onAppProtectCodeAskClick() {
        if (LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value) {
            val newValue = LocalBooleanSettings.NOT_ASK_PROTECT_CODE.toggleValue()
            UserStore.getInstance().setPcode("")
            requireView().findViewById<CheckedTextView>(R.id.tvAppProtectCodeAsk).isChecked = newValue
        } else {
            AppMain.networkService
                .getSettingsServers(ServerListSettings.PCODE.key)
                .handleApi(this) {
                    ProtectCodeDialog.newInstance(it.settings.value)
                        .show(childFragmentManager, "code")
                }
        }
    }

    /**
     * reInitRetrofit is called after the new value is saved, so the re-initialisation runs with
     * the updated flag.
     */
    private fun onAppBackupApiClick() {
        val newValue = LocalBooleanSettings.BACKUP_API.toggleValue()
        requireView().findViewById<CheckedTextView>(R.id.tvAppBackupApi).isChecked = newValue
        AppMain.reInitRetrofit()
    }

    private fun onAppAutologinClick() {
        val newValue = LocalBooleanSettings.AUTOLOGIN.toggleValue()
        requireView().findViewById<CheckedTextView>(R.id.tvAppAutoLogin).isChecked = newValue
    }

    private fun onNetworkSpeedtestAskClick() {
        val newValue = LocalBooleanSettings.ASK_SPEEDTEST.toggleValue()
        requireView().findViewById<CheckedTextView>(R.id.tvNetworkSpeedtestAsk).isChecked = newValue
    }

    /**
     * The new Wi-Fi-only value is also pushed to FetchManager, so the stored flag and the download
     * manager receive the same setting.
     */
    private fun onNetworkWifiOnlyClick() {
        val newValue = LocalBooleanSettings.WIFI_ONLY.toggleValue()
        requireView().findViewById<CheckedTextView>(R.id.tvNetworkWifiOnly).isChecked = newValue
        FetchManager.setOnlyWifi(newValue)
    }

    /**
     * Local list settings go through showLocalDialog and make no network request.
     */
    private fun onSubVideoFormat() {
        showLocalDialog(R.string.text_settings_sub_video_format, LocalListSettings.TV_FORMAT)
    }

    private fun onSubArchiveFormat() {
        showLocalDialog(R.string.text_settings_sub_archive_format, LocalListSettings.ARCHIVE_FORMAT)
    }

    private fun onSubBufferTimeClick() {
        loadSettingsAndShowDialog(R.string.text_settings_sub_buffertime, ServerListSettings.HTTP_CACHING)
    }

    private fun onSubDelayClick() {
        loadSettingsAndShowDialog(R.string.text_settings_sub_delay, ServerListSettings.TIMESHIFT)
    }

    private fun onSubBitrateClick() {
        loadSettingsAndShowDialog(R.string.text_settings_sub_bitrate_videoteka, ServerListSettings.VOD_BITRATE)
    }

    private fun onSubBitrateSDClick() {
        loadSettingsAndShowDialog(R.string.text_settings_sub_bitrate_sd, ServerListSettings.BITRATE)
    }

    private fun onSubBitrateHDClick() {
        loadSettingsAndShowDialog(R.string.text_settings_sub_bitrate_hd, ServerListSettings.BITRATE_HD)
    }

    private fun onSubBitrateArchiveSDClick() {
        loadSettingsAndShowDialog(R.string.text_settings_sub_bitrate_ar_sd, ServerListSettings.ARCHIVE_BITRATE_SD)
    }

    private fun onSubBitrateArchiveHDClick() {
        loadSettingsAndShowDialog(R.string.text_settings_sub_bitrate_ar_hd, ServerListSettings.ARCHIVE_BITRATE_HD)
    }

    private fun onSubTimezoneClick() {
        loadSettingsAndShowDialog(R.string.text_settings_sub_timezone, ServerListSettings.TIMEZONE)
    }


    /**
     * settingName is passed into the dialog. onSelected matches the name it receives against both
     * ServerListSettings and LocalListSettings.
     */
    private fun showDialog(title: String, list: List<String>, selected: String, settingName: String) {
        SingleChoiseDialog
            .newInstance(title, list, selected, settingName)
            .show(childFragmentManager, "settings")
    }

    /**
     * Each request is made before the dialog is built, and the dialog appears only when the
     * handleApi callback runs.
     */
    private fun loadSettingsAndShowDialog(title: Int, listItem: ServerListSettings) {
        if (listItem == ServerListSettings.STREAM_SERVER) {
            // The server list is mapped to each entry's descr. If the list is null, no dialog
            // opens.
            AppMain.networkService
                .getSettingsServers(listItem.key)
                .handleApi(this) { response ->
                    response.settings.list?.map { it.descr }
                        ?.let { showDialog(getString(title), it, response.settings.value, response.settings.name) }

                }
        } else {
            AppMain.networkService
                .getSettings(listItem.key)
                .handleApi(this) {
                    // A null list becomes empty. If listItem.listRes is set, the local string
                    // array replaces the server list entirely, while the selected value still
                    // comes from the server. For example, a server list of three items paired with
                    // a five-item array shows five local strings.
                    var list: List<String> = it.settings.list.orEmpty()
                    listItem.listRes?.let { res -> list = resources.getStringArray(res).toList() }
                    showDialog(getString(title), list, it.settings.value, it.settings.name)
                }
        }
    }

    /**
     * Titles come from titleRes, and the selected title is the one saved for this key. context!!
     * throws if the fragment has no context.
     */
    private fun showLocalDialog(title: Int, listItem: LocalListSettings) {
        val list = resources.getStringArray(listItem.titleRes).toList()
        showDialog(getString(title), list,listItem.getSavedTitle(context!!), listItem.key)
    }

    /**
     * Both lookups run independently. A server setting sends the selected text, and its snackbar
     * appears only after the request's callback. A local setting saves the index instead: choosing
     * the third item saves 2.
     */
    override fun onSelected(selected: String, selectedIndex: Int, settingsName: String) {
        ServerListSettings.findByServerKey(settingsName)?.let {
            AppMain.networkService
                .setSettings(it.key, selected)
                .handleApi(this) { showSnackbar(R.string.toast_settings_save) }
        }

        LocalListSettings.findByKey(settingsName)?.let {
            it.saveValue(selectedIndex)
            showSnackbar(R.string.toast_settings_save)
        }
    }

    /**
     * A wrong code only shows an error, leaving the flag and the stored code unchanged. A valid
     * code turns off asking, stores the code, and refreshes the box from the saved flag.
     */
    override fun isCodeValid(valid: Boolean, code: String) {
        if (!valid) {
            showSnackbar(R.string.toast_error_wrong_pcode)
        } else {
            LocalBooleanSettings.NOT_ASK_PROTECT_CODE.saveValue(true)
            UserStore.getInstance().setPcode(code)
            requireView().findViewById<CheckedTextView>(R.id.tvAppProtectCodeAsk).isChecked = LocalBooleanSettings.NOT_ASK_PROTECT_CODE.value
        }
    }

    override fun onCodeChanged() {
        showSnackbar(R.string.toast_pcode_changed)
    }

    /**
     * SpeedTestActivity is started with no extras, through Anko's internal start helper.
     */
    private fun onSpeedTestClick() {
        AnkoInternals.internalStartActivity(requireActivity(), SpeedTestActivity::class.java, emptyArray())
    }
}
