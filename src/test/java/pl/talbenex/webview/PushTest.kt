/*
 * Robolectric checks of push. A local HTTP server plays the portal to check that launching posts
 * the token with the session cookie, that a failed reply is retried and that repeats happen only
 * when forced. Messages delivered to the messaging service must become notifications on the app
 * channel.
 */
package pl.talbenex.webview

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun launchSendsTheTokenWithCookieRetriesAFailureAndSkipsRepeatsUnlessForced() {
        val received = LinkedBlockingQueue<Pair<String, String?>>()
        // The first reply is 500. Once the queue is empty, poll gives null and every later reply
        // is 204.
        val statuses = LinkedBlockingQueue(listOf(500))
        // Port 0 binds any free port.
        val portal = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/push-token") { exchange ->
                received.add(exchange.requestBody.readBytes().decodeToString() to exchange.requestHeaders.getFirst("Cookie"))
                // Length -1 sends the headers with no body.
                exchange.sendResponseHeaders(statuses.poll() ?: 204, -1)
                exchange.close()
            }
            start()
        }
        try {
            val portalUrl = "http://127.0.0.1:${portal.address.port}"
            // Set before launch so the launch-time sync posts here, with this cookie.
            TalbeNexPrefs.setBaseUrl(RuntimeEnvironment.getApplication(), portalUrl)
            CookieManager.getInstance().setCookie(portalUrl, "session=abc")

            val activity = launch().get()
            // Sends run on PushTokenSync's background thread, hence the waits of up to 10 seconds.
            val refused = received.poll(10, TimeUnit.SECONDS)!!
            val token = activity.bridge("getPushToken") as String
            assertTrue(token.isNotBlank())
            assertEquals(token, JSONObject(refused.first).getString("token"))
            assertEquals("session=abc", refused.second)
            // An identical second post arrives without any call from the test. It was not skipped
            // because the 500 recorded nothing, and this one gets 204.
            assertEquals(refused, received.poll(10, TimeUnit.SECONDS))

            shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "$portalUrl/")
            // That 204 recorded the pair, so a post arriving now must be forced. No further post
            // arrives within a second.
            assertEquals(true, activity.bridge("syncPushToken"))
            assertNotNull(received.poll(10, TimeUnit.SECONDS))
            assertNull(received.poll(1, TimeUnit.SECONDS))
        } finally {
            portal.stop(0)
        }
    }

    @Test
    fun messagesShowAsNotificationsOnTheAppChannel() {
        // The second message has no title, so the default title is shown.
        deliver(Bundle().apply { putString("title", "New lesson"); putString("body", "Fractions"); putString("target", "/lessons/7") })
        deliver(Bundle().apply { putString("body", "See you tomorrow") })

        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Keyed by body text, so each notification can be found whatever order they are listed in.
        val shown = shadowOf(manager).allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(2, shown.size)
        val lesson = shown.getValue("Fractions")
        assertEquals("New lesson", lesson.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(context.getString(R.string.push_default_title), shown.getValue("See you tomorrow").extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.logo_white, lesson.smallIcon.resId)
        assertEquals(context.getString(R.string.push_channel_name), manager.getNotificationChannel(lesson.channelId).name)
        // The tap intent opens MainActivity and carries the message's target as its target query
        // parameter.
        val tap = shadowOf(lesson.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/lessons/7", tap.data!!.getQueryParameter("target"))
    }

    private fun deliver(message: Bundle) {
        // Builds, creates and starts the service with the bundle as the intent's extras.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtras(message)
        Robolectric.buildService(TalbeNexMessagingService::class.java, intent).create().startCommand(0, 1)
    }
}
