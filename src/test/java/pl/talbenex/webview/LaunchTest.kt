/*
 * Robolectric checks of MainActivity's state at launch, its restore after recreation, back
 * handling, and pause and resume. Each test uses an activity started by launch(), which refuses
 * the notification prompt.
 */
package pl.talbenex.webview

import android.Manifest
import android.view.WindowInsets
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsPortalHomeWithBridgeAndAsksForNotifications() {
        val activity = launch().get()
        val webView = shadowOf(activity.webView)
        // With no deep link, the home page is the base URL followed by a slash.
        assertEquals("${BuildConfig.BOOST_KIDS_BASE_URL}/", webView.lastLoadedUrl)
        assertNotNull(webView.getJavascriptInterface("TalbeNexAndroid"))
        assertTrue(activity.webView.settings.javaScriptEnabled)
        // The WebView's own user agent is kept, with an app marker appended.
        assertTrue(activity.webView.settings.userAgentString.endsWith(" TalbeNexAndroid/1.0"))
        assertFalse(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        assertEquals(R.style.Theme_TalbeNexWebView, shadowOf(activity).callGetThemeResId())
        // The notification permission is asked at launch. launch() has already refused it, and the
        // request stays recorded.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
    }

    @Test
    fun recreatedActivityRestoresWebViewInsteadOfLoadingHome() {
        val controller = launch()
        shadowOf(controller.get().webView).pushEntryToHistory("https://portal.example/lessons")
        // Recreation restores the saved WebView state, so the last page reported is the history
        // entry, not home.
        val recreated = controller.recreate().get()
        assertEquals("https://portal.example/lessons", shadowOf(recreated.webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        val activity = launch().get()
        shadowOf(activity.webView).pushEntryToHistory("https://portal.example/")
        shadowOf(activity.webView).pushEntryToHistory("https://portal.example/lessons")
        // With two entries, the first back goes back one page and keeps the activity. With one
        // entry left, the next back finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseAndResumeDriveMediaAndWebView() {
        val controller = launch()
        val webView = shadowOf(controller.get().webView)
        controller.pause()
        assertTrue(webView.wasOnPauseCalled())
        // Pausing also evaluates script that pauses the page's media elements, and resuming plays
        // them again.
        assertTrue(webView.lastEvaluatedJavascript.contains("node.pause()"))
        controller.resume()
        assertTrue(webView.wasOnResumeCalled())
        assertTrue(webView.lastEvaluatedJavascript.contains("node.play()"))
    }
}
