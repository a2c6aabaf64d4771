/*
 * Builds one MainActivity from a start intent chosen by a system property, runs it through setup
 * and writes the WebView's last loaded URL to standard output.
 */
package pl.talbenex.webview

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts the app (see the README): Robolectric builds the real MainActivity, with the deep link given
// as -Ddeeplink=..., and this prints the URL that its WebView loaded. Not part of the test suite.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val deepLink = System.getProperty("deeplink").orEmpty()
        // A missing or blank property gives a plain ACTION_MAIN start. Otherwise the link is
        // parsed exactly as given, without encoding.
        val intent = if (deepLink.isBlank()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("WebView loaded: " + shadowOf(activity.webView).lastLoadedUrl)
    }
}
