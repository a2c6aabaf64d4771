/*
 * Robolectric checks of where MainActivity sends URLs: the bridge's base URL setter, links kept in
 * the WebView or opened outside, deep links at launch and while running, popups and downloads.
 */
package pl.talbenex.webview

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val base = BuildConfig.BOOST_KIDS_BASE_URL

    @Test
    fun bridgeSetsPortalAddressOnItsOwnHostThatDeepLinksFollow() {
        val activity = launch().get()
        // Blank input and another host are both refused, and the stored base URL stays as it was.
        assertEquals(false, activity.bridge("setBaseUrl", "  "))
        assertEquals(base, TalbeNexPrefs.baseUrl(activity))

        assertEquals(false, activity.bridge("setBaseUrl", "https://other.example"))
        assertEquals(base, TalbeNexPrefs.baseUrl(activity))

        // The same host with another scheme and port is accepted, and the trailing slash is
        // dropped before storing.
        val portal = base.replace("https://", "http://") + ":8080"
        assertEquals(true, activity.bridge("setBaseUrl", "$portal/"))
        assertEquals(portal, TalbeNexPrefs.baseUrl(activity))
        // A fresh launch then joins deep-link paths to the new base.
        assertEquals("$portal/home", shadowOf(launch(deepLink("/home")).get().webView).lastLoadedUrl)
    }

    @Test
    fun portalLinksStayInsideOthersOpenOutside() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        val started = shadowOf(activity)
        // Returning false keeps a same-host link in the WebView, so no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$base/lessons")))
        assertNull(started.nextStartedActivity)

        // Another host opens in a Custom Tab, which can be told by its session extra.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/page")))
        val customTab = started.nextStartedActivity
        assertEquals("https://other.example/page", customTab.dataString)
        assertTrue(customTab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // The portal's login/google path is the exception: it leaves the WebView with app=1
        // appended to its query.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("$base/login/google")))
        assertEquals("$base/login/google?app=1", started.nextStartedActivity.dataString)

        // With checkActivities on, Robolectric refuses to start an intent that nothing can handle,
        // so the client returns false and shows a toast.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("mailto:team@other.example")))
        assertEquals(activity.getString(R.string.external_browser_error), ShadowToast.getTextOfLatestToast())

        val mailApp = ComponentName("com.example.mail", "com.example.mail.Compose")
        // Once a mail app handles mailto, the same link starts it and the client consumes it.
        shadowOf(activity.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            mailApp,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("mailto")
            },
        )
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:team@other.example")))
        assertEquals("mailto:team@other.example", started.nextStartedActivity.dataString)
    }

    @Test
    fun deepLinksOpenPortalTargetsAtLaunchAndWhileRunning() {
        val controller = launch(deepLink("/lessons/7"))
        val webView = shadowOf(controller.get().webView)
        assertEquals("$base/lessons/7", webView.lastLoadedUrl)

        // A bare path gets a slash, a full portal URL is kept, and a blank target gives the home
        // page.
        mapOf("videos" to "$base/videos", "$base/quiz?id=3" to "$base/quiz?id=3", " " to "$base/")
            .forEach { (target, expected) ->
                controller.newIntent(deepLink(target))
                assertEquals(expected, webView.lastLoadedUrl)
            }
        // A target on another host is not followed, and the home page loads instead.
        controller.newIntent(deepLink("https://other.example/"))
        assertEquals("$base/", webView.lastLoadedUrl)
    }

    @Test
    fun popupsAndDownloadsOpenOutside() {
        val activity = launch().get()
        assertTrue(activity.webView.settings.supportMultipleWindows())
        val transport = activity.webView.WebViewTransport()
        val message = Handler(Looper.getMainLooper()).obtainMessage(0, transport)
        // Returning true hands a popup WebView back through the transport. Its first navigation,
        // even to the portal, opens outside.
        assertTrue(shadowOf(activity.webView).webChromeClient.onCreateWindow(activity.webView, false, true, message))
        val popup = transport.webView
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("$base/print")))
        assertEquals("$base/print", shadowOf(activity).nextStartedActivity.dataString)

        // A download opens its URL in an outside app rather than in the WebView.
        shadowOf(activity.webView).downloadListener
            .onDownloadStart("$base/files/plan.pdf", "", "", "application/pdf", 10)
        assertEquals("$base/files/plan.pdf", shadowOf(activity).nextStartedActivity.dataString)
    }

    /**
     * Encodes the target so slashes, question marks and spaces survive as one query value.
     */
    private fun deepLink(target: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("talbenex://open?target=" + Uri.encode(target)))
}
