/*
 * Turns each download status change from the Fetch library into a notification keyed by the
 * download id, so later updates replace that download's earlier notification. The constructor
 * registers a low-importance downloads channel on Android O and above before updateNotification
 * can post anything. updateNotification maps the status to a text and picks the icon, the ongoing
 * flag and the progress bar. openDownloads builds the tap intent, using the download id as the
 * request code.
 */
package ru.torsanex.mobile.network.fetch

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchNotificationManager
import com.tonyodev.fetch2.Status
import ru.torsanex.mobile.R
import ru.torsanex.mobile.activity.MainActivity

/**
 * One notification per download, titled with its "notification_title" extra and showing its
 * progress; a tap opens MainActivity on the downloads tab.
 */
class SundukFetchNotificationManager(context: Context) : FetchNotificationManager(context) {

    private val notificationManager = NotificationManagerCompat.from(this.context)

    init {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_downloads), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun updateNotification(download: Download) {
        val text = when (download.status) {
            Status.ADDED, Status.QUEUED -> context.getString(R.string.notification_queued)
            Status.DOWNLOADING -> "${download.progress}%"
            Status.PAUSED -> context.getString(R.string.notification_paused, download.progress)
            Status.COMPLETED -> context.getString(R.string.notification_completed)
            Status.FAILED -> context.getString(R.string.notification_failed)
            else -> {
                // Cancelled or deleted downloads keep no notification.
                notificationManager.cancel(download.id)
                return
            }
        }
        // Only an active download is ongoing and cannot be swiped away; in every other state the
        // notification can be dismissed and closes on tap.
        val running = download.status == Status.DOWNLOADING
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(
                if (download.status == Status.COMPLETED) android.R.drawable.stat_sys_download_done
                else android.R.drawable.stat_sys_download
            )
            .setContentTitle(download.extras.getString("notification_title", ""))
            .setContentText(text)
            .setContentIntent(openDownloads(download.id))
            .setOnlyAlertOnce(true)
            .setOngoing(running)
            .setAutoCancel(!running)
        if (running || download.status == Status.PAUSED) {
            // Progress is a percentage, so the maximum is 100; a negative total means the size is
            // unknown, and the bar turns indeterminate instead of showing, say, 37 of 100.
            builder.setProgress(100, download.progress, download.total < 0)
        }
        notificationManager.notify(download.id, builder.build())
    }

    private fun openDownloads(downloadId: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("to_downloads", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE exists from API 23, and recent Android versions require a mutability flag
        // on every PendingIntent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT
        // All these intents are equal apart from their extras, so a distinct request code per
        // download gives each notification its own PendingIntent.
        return PendingIntent.getActivity(context, downloadId, intent, flags)
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
    }
}
