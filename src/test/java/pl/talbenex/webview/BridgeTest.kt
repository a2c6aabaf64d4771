/*
 * Robolectric checks of the page bridge's share and clipboard methods. Each is called through the
 * bridge helper, as the page would call it, and the test checks the values returned and the
 * activities started.
 */
package pl.talbenex.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val base = BuildConfig.BOOST_KIDS_BASE_URL

    @Test
    fun pageShareOpensTheShareSheet() {
        val activity = launch().get()
        // onPageFinished must inject script that contains a call to the bridge's share. The test
        // checks only that the call appears.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "$base/")
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("TalbeNexAndroid.share("))

        // Text and URL are joined by a newline into EXTRA_TEXT, and the title becomes the subject,
        // all wrapped in a chooser.
        assertEquals(true, activity.bridge("share", """{"title":"Quiz","text":"Try it","url":"$base/quiz"}"""))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Try it\n$base/quiz", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Quiz", send.getStringExtra(Intent.EXTRA_SUBJECT))

        // With only a title there is nothing to send: the call returns false and no activity
        // starts.
        assertEquals(false, activity.bridge("share", """{"title":"Only a title"}"""))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun clipboardReachesThePage() {
        val activity = launch().get()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(false, activity.bridge("hasClipboardImageOrImageUrl"))
        assertEquals("", activity.bridge("readClipboardPayload"))

        // Plain text that is not a link counts as no image and gives an empty payload, yet
        // readClipboardText still returns it.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"))
        assertEquals(false, activity.bridge("hasClipboardImageOrImageUrl"))
        assertEquals("", activity.bridge("readClipboardPayload"))
        assertEquals("hello", activity.bridge("readClipboardText"))

        // A link to a .png file counts as an image, even on another host, and comes back as kind
        // text. The backslashed slashes are org.json's escaping.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://other.example/cat.png"))
        assertEquals(true, activity.bridge("hasClipboardImageOrImageUrl"))
        assertEquals("""{"kind":"text","value":"https:\/\/other.example\/cat.png"}""", activity.bridge("readClipboardPayload"))

        // This test's cacheDir differs from earlier tests', and FileProvider would otherwise
        // resolve the URI against stale roots.
        clearFileProviderCache()
        val image = File(activity.cacheDir, "camera-images/copied.png").apply {
            parentFile!!.mkdirs()
            writeBytes(byteArrayOf(1, 2, 3))
        }
        val imageUri = FileProvider.getUriForFile(activity, "pl.talbenex.webview.fileprovider", image)
        clipboard.setPrimaryClip(ClipData.newUri(activity.contentResolver, "", imageUri))
        assertEquals(true, activity.bridge("hasClipboardImageOrImageUrl"))
        // A content URI first asks for permission. Once it is granted, requestClipboardPermissions
        // has nothing to ask and returns false, and the payload is a data URL with the file's MIME
        // type and its bytes in base64.
        assertEquals("""{"kind":"permission_requested"}""", activity.bridge("readClipboardPayload"))
        activity.answerPermissions(true)
        assertEquals(false, activity.bridge("requestClipboardPermissions"))
        assertEquals("""{"kind":"data_url","value":"data:image\/png;base64,AQID"}""", activity.bridge("readClipboardPayload"))
    }
}
