/*
 * Shows each incoming push message as a notification on one app channel, and a tap on it opens
 * MainActivity. Every new token is passed to PushTokenSync with force set, so it is posted even if
 * its base URL and token pair was recorded before.
 */
package pl.talbenex.webview

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.atomic.AtomicInteger

class TalbeNexMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushTokenSync.syncToken(this, token, force = true)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8.0. Creating the same ID again on each message only
        // updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    PUSH_CHANNEL_ID,
                    getString(R.string.push_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply { description = getString(R.string.push_channel_description) },
            )
        }

        val target = message.data["target"]
        val openIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without a non-blank target the intent carries no data, and the activity opens with
            // none. Otherwise the target travels as a query parameter of the app's open URI.
            if (!target.isNullOrBlank()) {
                data = Uri.Builder()
                    .scheme("talbenex")
                    .authority("open")
                    .appendQueryParameter("target", target)
                    .build()
            }
        }
        // Starts at 1 in each process. It is also the request code, so no two notifications share
        // one PendingIntent, which FLAG_UPDATE_CURRENT would otherwise rewrite in place.
        val notificationId = nextNotificationId.incrementAndGet()
        val notification = NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
            .setSmallIcon(R.drawable.logo_white)
            .setContentTitle(message.notification?.title ?: getString(R.string.push_default_title))
            .setContentText(message.notification?.body)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    notificationId,
                    openIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        manager.notify(notificationId, notification)
    }

    companion object {
        private const val PUSH_CHANNEL_ID = "talbenex_push"
        private val nextNotificationId = AtomicInteger()
    }
}
