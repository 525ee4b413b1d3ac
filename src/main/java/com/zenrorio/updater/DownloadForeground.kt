/*
 * Keeps the process in the foreground while downloads run and shows one progress notification per
 * file. Callers use the companion. start() records the file in a shared set, posts its
 * notification and starts the service. progress() redraws that notification, and stop() removes
 * the file and stops the service once the set is empty. The shared set decides everything, so
 * start and stop must be paired per file name, and progress for a name never started is ignored.
 */
package com.zenrorio.updater

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * Foreground service that keeps the process alive while downloads run, with one progress
 * notification per running download. Companion start()/progress()/stop() manage the
 * notifications; the service is stopped once no download is running.
 */
class DownloadForeground : Service() {
    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val NOTIF_ID_BASE = 2001
        private const val ACTION_START = "com.zenrorio.updater.DOWNLOAD_FG_START"
        private const val ACTION_STOP = "com.zenrorio.updater.DOWNLOAD_FG_STOP"
        private const val EXTRA_FILE = "fileName"

        /**
         * Thread-safe set of file names being downloaded; the add and remove results double as
         * duplicate and unknown-name guards.
         */
        private val running = ConcurrentHashMap.newKeySet<String>()

        /** The file whose notification the service shows in the foreground: the last one started. */
        private var foregroundFile: String? = null

        /**
         * Masking the sign bit keeps the hash non-negative before the modulo, giving ids
         * 2001..3000: a hashCode of -5 masks to 2147483643, mod 1000 gives 643, so the id is 2644.
         */
        private fun notifId(fileName: String): Int =
            NOTIF_ID_BASE + ((fileName.hashCode() and Int.MAX_VALUE) % 1000)

        private fun startServiceCompat(context: Context, action: String, fileName: String) {
            val intent = Intent(context, DownloadForeground::class.java)
                .setAction(action)
                .putExtra(EXTRA_FILE, fileName)
            // From Android O a start from the background must use startForegroundService, after
            // which the service has to call startForeground promptly, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Tap-through target for the download notifications: opens the app's launcher activity.
         * Built fresh on every call.
         */
        @JvmStatic
        fun launcherIntent(context: Context): PendingIntent {
            // Falls back to an empty Intent when the package has no launcher activity.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent()
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 0 with FLAG_UPDATE_CURRENT makes all download notifications share one
            // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
            // later.
            return PendingIntent.getActivity(
                context,
                0,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // start and stop hold the companion's lock, so a stop that empties the set cannot stop the
        // service after a concurrent start has added its file.
        @JvmStatic
        @Synchronized
        fun start(context: Context, fileName: String) {
            // Blank names and names already running are ignored, so a repeated start neither
            // duplicates the notification nor restarts the service.
            if (fileName.isBlank() || !running.add(fileName)) return
            foregroundFile = fileName
            // Post the notification from the caller directly rather than relying only on the
            // service's onStartCommand round-trip.
            manager(context).notify(notifId(fileName), buildNotification(context, fileName))
            startServiceCompat(context, ACTION_START, fileName)
        }

        /**
         * Re-posts this file's progress notification in place — no-op if it isn't running.
         */
        @JvmStatic
        fun progress(context: Context, fileName: String, pct: Double, text: String?, title: String? = null) {
            // This also skips names after stop(), so a late progress call cannot bring back a
            // cancelled notification. No channel check is needed, because a name is only running
            // after start() built a notification, which created the channel.
            if (!running.contains(fileName)) return
            val n: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(title ?: "Downloading…")
                .setContentText(text ?: fileName)
                .setContentIntent(launcherIntent(context))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, pct.toInt().coerceIn(0, 100), false)
                .build()
            // Same as start(): post from the caller directly.
            manager(context).notify(notifId(fileName), n)
        }

        /**
         * Stops this file's notification. The service itself finishes only once every
         * in-flight download it serves has stopped — a second concurrent download keeps it
         * alive.
         */
        @JvmStatic
        @Synchronized
        fun stop(context: Context, fileName: String) {
            // Names that are blank or not running return early, so a second stop for the same file
            // does nothing.
            if (fileName.isBlank() || !running.remove(fileName)) return
            manager(context).cancel(notifId(fileName))
            if (running.isEmpty()) {
                // Stopping the service when the set empties leads to onDestroy, which cancels
                // every notification the app posted.
                context.stopService(Intent(context, DownloadForeground::class.java))
            } else if (fileName == foregroundFile) {
                // cancel() cannot remove the service's foreground notification: handing the
                // foreground to a file still running replaces it.
                startServiceCompat(context, ACTION_START, running.first().also { foregroundFile = it })
            }
        }

        private fun ensureChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = manager(context)
                if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                    // Created once at low importance, so progress updates appear without sound.
                    manager.createNotificationChannel(
                        NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
                    )
                }
            }
        }

        private fun buildNotification(context: Context, fileName: String): Notification {
            ensureChannel(context)
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle("Downloading…")
                .setContentText(fileName)
                .setContentIntent(launcherIntent(context))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, 0, true)
                .build()
        }

        private fun manager(context: Context) =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request, or a sticky restart (null intent) after the process died with its
        // downloads, ends the service when no download remains; otherwise it keeps running.
        if (intent?.action == ACTION_STOP || intent == null) {
            if (running.isEmpty()) {
                stopForeground(STOP_FOREGROUND_DETACH)
                stopSelf()
                return START_NOT_STICKY
            }
            return START_STICKY
        }
        // The name falls back to a fixed label, and the id derived from it, should an intent lack it.
        val fileName = intent.getStringExtra(EXTRA_FILE) ?: "download"
        val notif = buildNotification(this, fileName)
        // The typed overload exists from Android Q, where the service declares data sync as its
        // foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notifId(fileName), notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(notifId(fileName), notif)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_DETACH)
        // Detaching keeps the foreground notification posted, so cancelAll removes it together
        // with every other notification this app posted.
        manager(this).cancelAll()
        super.onDestroy()
    }

    /**
     * The service is started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
