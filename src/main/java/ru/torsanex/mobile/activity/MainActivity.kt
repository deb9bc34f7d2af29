/*
 * Hosts the main screen fragment and, on creation, asks the network service for the current
 * Android version, offering an in-app update when it differs from the installed one. The update
 * runs in a fixed order: an info dialog, then a storage write permission check that asks for the
 * permission if it is missing, then a progress dialog. That dialog drives a DownloadFileTask
 * against the stored updateUrl and passes the finished file to the system package installer. The
 * task is kept in a field so the cancel button and onDestroy can stop it.
 */
package ru.torsanex.mobile.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.android.synthetic.main.dialog_update_info.view.*
import ru.torsanex.mobile.AppMain
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.base.SundukFragmentActivity
import ru.torsanex.mobile.fragment.MainFragment
import ru.torsanex.mobile.network.handleApi
import ru.torsanex.mobile.utils.tasks.DownloadFileTask

class MainActivity : SundukFragmentActivity() {

    /**
     * Matched in onRequestPermissionsResult to pick out the answer to this activity's storage
     * request.
     */
    private val REQUEST_CODE_PERMISSION = 101

    /**
     * Filled by checkUpdate just before dialogInfo is shown, so dialogUpdate can only run after a
     * link has been stored.
     */
    private var updateUrl: String? = null

    /**
     * Null until the first download starts, and replaced each time dialogUpdate runs.
     */
    private var downloadFileTask: DownloadFileTask? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fragment = MainFragment()

        checkUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The update download holds this activity and its dialog, so it ends with the activity.
        downloadFileTask?.cancel(true)
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null && intent.getBooleanExtra("to_downloads", false)) {
            Log.d("to_downloads", "true")
            // Only a new intent carrying to_downloads rebuilds the main fragment from that intent;
            // any other intent keeps the current fragment.
            fragment = MainFragment(intent)
        }
    }

    private fun checkUpdate() {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)

        handleApi(AppMain.networkService.checkNewVersion(), {
            // This is plain string inequality, so any different server version prompts, older or
            // newer: "1.10" against an installed "1.2" prompts, and so does "1.1".
            if (it.android_version.version != packageInfo.versionName) {
                updateUrl = it.android_version.link

                dialogInfo(it.android_version.version)
            }
        })
    }

    /**
     * With the permission already granted this goes straight to dialogUpdate. Otherwise it asks
     * the system, and onRequestPermissionsResult calls back here once nothing was denied.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE_PERMISSION)
        } else {
            dialogUpdate()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Nothing denied: check again, which leads on to the download
            if (grantResults.all { it != PackageManager.PERMISSION_DENIED }) {
                checkPermission()
            }
        }
    }

    /**
     * Only the positive button continues the flow. Cancelling leaves updateUrl set but starts no
     * download.
     */
    private fun dialogInfo(version: String) {
        AlertDialog.Builder(this, R.style.DialogAppTheme)
                .setTitle(R.string.text_dialog_update_title)
                .setMessage(getString(R.string.text_dialog_update, version))
                .setPositiveButton(R.string.text_button_update) { _, _ ->
                    checkPermission()
                }
                .setNegativeButton(R.string.text_dialog_update_cancel) { _, _ -> }
                .show()
    }

    /**
     * onProgress writes the task's integer progress to both the label and the bar. onFinish starts
     * the installer before dismissing the dialog. onError dismisses the dialog and shows a short
     * toast.
     */
    private fun dialogUpdate() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_update_info, null)

        val dialog = AlertDialog.Builder(this, R.style.DialogAppTheme)
                .setView(dialogView)
                .setTitle(R.string.text_dialog_update_title)
                .setNegativeButton(R.string.text_dialog_update_cancel) { _, _ ->
                    downloadFileTask?.cancel(true)
                }
                .show()

        downloadFileTask = DownloadFileTask(
                onProgress = {
                    dialogView.tvDialogProgress.text = getString(R.string.format_dialog_update_progress, it.toString())
                    dialogView.progressbar.progress = it
                },
                onFinish = {
                    install(it)
                    dialog.dismiss()
                },
                onError = {
                    dialog.dismiss()
                    Toast.makeText(this, R.string.toast_update_error, Toast.LENGTH_SHORT).show()
                })
        downloadFileTask?.execute(updateUrl)
    }

    /**
     * Hands the APK to the installer as a content URI from the FileProvider with this authority.
     * The read and write grant flags give the installer access to that URI.
     */
    private fun install(file: File) {
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
        intent.setDataAndType(FileProvider.getUriForFile(this, "ru.torsanex.mobile.provider", file), "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        startActivity(intent)
    }
}
