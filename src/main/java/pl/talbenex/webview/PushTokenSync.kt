/*
 * Stores the latest push token and posts it as JSON, with the WebView cookies for the portal's
 * base URL, to the portal's push-token endpoint on one background thread. syncTokenIfPossible
 * fetches the token from Firebase and hands it to syncToken, which stores it and queues send. send
 * skips a base URL and token pair already accepted unless forced.
 */
package pl.talbenex.webview

import android.content.Context
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

// Keeps this install's push token and sends it to the portal, with the WebView's cookies so that
// the portal ties it to the signed-in user.
object PushTokenSync {
    private const val PREFS_NAME = "talbenex_push"
    private const val KEY_TOKEN = "token"
    private const val KEY_SENT = "sent"
    private const val TIMEOUT_MS = 15_000
    /**
     * One thread, so sends run in call order and never interleave their reads and writes of the
     * sent key.
     */
    private val sender = Executors.newSingleThreadExecutor()

    fun lastToken(context: Context): String {
        return prefs(context).getString(KEY_TOKEN, "").orEmpty()
    }

    fun syncTokenIfPossible(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            syncToken(appContext, if (task.isSuccessful) task.result else null, force)
        }
    }

    /**
     * A null or blank token keeps the stored one, and with nothing stored it returns before any
     * network work. The base URL and cookie are read here, on the caller's thread, at call time.
     */
    fun syncToken(context: Context, token: String?, force: Boolean) {
        if (!token.isNullOrBlank()) {
            prefs(context).edit().putString(KEY_TOKEN, token).apply()
        }
        val knownToken = lastToken(context)
        if (knownToken.isBlank()) {
            return
        }

        val baseUrl = TalbeNexPrefs.baseUrl(context)
        val cookie = CookieManager.getInstance().getCookie(baseUrl)
        sender.execute { send(context, baseUrl, knownToken, cookie, force) }
    }

    // Runs on the sender thread, one call after another; only a send the portal accepted is remembered.
    private fun send(context: Context, baseUrl: String, token: String, cookie: String?, force: Boolean) {
        // Base URL B and token T give "B\nT", so a new portal or a new token leads to a fresh
        // send.
        val sentKey = "$baseUrl\n$token"
        if (!force && prefs(context).getString(KEY_SENT, null) == sentKey) {
            return
        }

        try {
            val connection = URL("$baseUrl/api/push-token").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (!cookie.isNullOrBlank()) {
                connection.setRequestProperty("Cookie", cookie)
            }
            connection.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
            // Reading responseCode waits for the reply. Only 200 to 299 is recorded, so a 500 or a
            // thrown exception leaves the next non-forced call free to send again.
            val accepted = connection.responseCode in 200..299
            connection.disconnect()
            if (accepted) {
                prefs(context).edit().putString(KEY_SENT, sentKey).apply()
            }
        } catch (_: Exception) {
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
