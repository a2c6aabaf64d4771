// Stand-in for Firebase Messaging (com.google.firebase:firebase-messaging): its dependency chain does
// not resolve from Maven Central here, and the push service behind it cannot be reached. It issues one
// random token for the running app, as the push service issues one for an install.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = UUID.randomUUID().toString()

    /**
     * Completes at once with a random UUID, whereas Firebase fetches a real token asynchronously.
     */
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val default by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = default
    }
}
