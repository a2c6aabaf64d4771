// Stand-in for Firebase Messaging's service (see FirebaseMessaging.kt). The host hands it a message by
// starting it with an intent of action com.google.firebase.MESSAGING_EVENT whose extras are the message
// (see RemoteMessage), and a new token with action com.google.firebase.messaging.NEW_TOKEN and extra "token".
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Calls onMessageReceived directly on the main thread from onStartCommand, unlike Firebase, which
 * calls it on a background thread.
 */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {
    }

    open fun onMessageReceived(message: RemoteMessage) {
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            ACTION_NEW_TOKEN -> intent.getStringExtra("token")?.let { onNewToken(it) }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
