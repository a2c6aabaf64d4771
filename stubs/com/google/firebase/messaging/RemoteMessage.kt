// Stand-in for Firebase Messaging's message (see FirebaseMessaging.kt), built from the extras the host
// delivers: "title" and "body" make its notification, every other string extra is its data.
package com.google.firebase.messaging

import android.os.Bundle

/**
 * Moves "title" and "body" out of data into the notification, whereas Firebase keeps such keys in
 * data.
 */
class RemoteMessage(extras: Bundle) {
    val data: Map<String, String> = extras.keySet()
        .filter { it != "title" && it != "body" }
        .mapNotNull { key -> extras.getString(key)?.let { key to it } }
        .toMap()

    val notification: Notification? = extras.getString("title").let { title ->
        val body = extras.getString("body")
        if (title == null && body == null) null else Notification(title, body)
    }

    class Notification(val title: String?, val body: String?)
}
