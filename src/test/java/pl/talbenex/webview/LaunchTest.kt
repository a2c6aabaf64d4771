package pl.talbenex.webview

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsPortalHomeWithBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        val shadow = shadowOf(webView)
        assertEquals("${BuildConfig.BOOST_KIDS_BASE_URL}/", shadow.lastLoadedUrl)
        assertTrue(shadow.getJavascriptInterface("TalbeNexAndroid") != null)
        assertTrue(webView.settings.userAgentString.endsWith(" TalbeNexAndroid/1.0"))
        assertTrue(webView.settings.javaScriptEnabled)
        val themeRes = shadowOf(activity).callGetThemeResId()
        assertEquals(R.style.Theme_TalbeNexWebView, themeRes)
    }
}
