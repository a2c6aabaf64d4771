/*
 * Robolectric checks of the WebChromeClient that MainActivity installs. Image uploads first ask
 * for the camera and offer a capture intent, other uploads go through the page's own chooser
 * intent, and the page's camera and microphone requests map onto runtime permissions. Every
 * chooser reports through one ValueCallback that stores its array in picked.
 */
package pl.talbenex.webview

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import java.io.File
import org.junit.Assert.assertArrayEquals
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
class ChromeClientTest {
    /**
     * JUnit makes a new instance for each test, so this starts null. After a callback, null means
     * nothing was picked.
     */
    private var picked: Array<Uri>? = null
    private val callback = ValueCallback<Array<Uri>> { picked = it }

    @Test
    fun imageUploadAsksForCameraAndReturnsTheCapturedPicture() {
        clearFileProviderCache()
        val activity = launch().get()
        // Registers a camera app so the image-capture intent resolves and the chooser can offer
        // it.
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Capture" }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)

        val chrome = shadowOf(activity.webView).webChromeClient
        // Returning true means the client keeps the callback. Its first step is the CAMERA
        // request, not the chooser.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params("image/*")))
        assertArrayEquals(arrayOf(android.Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermissions(true)

        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The capture intent comes first in EXTRA_INITIAL_INTENTS. Its output is a FileProvider
        // URI for a file already created in camera-images.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("pl.talbenex.webview.fileprovider", output.authority)
        assertEquals(1, File(activity.cacheDir, "camera-images").list()!!.size)
        // The camera result carries no data, so the client answers with the output URI it
        // prepared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), picked)

        // CAMERA is now held, so no dialog comes first: the next activity started for a result is
        // the chooser itself.
        chrome.onShowFileChooser(activity.webView, callback, params("image/*"))
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        val secondOutput = (again.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
            .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // An empty result Intent also maps to the output, and to this round's new file, not the
        // first one.
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, Intent())
        assertArrayEquals(arrayOf(secondOutput), picked)
    }

    @Test
    fun otherUploadsUseThePageChooserAndReturnPickedFiles() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val first = Uri.parse("content://docs/a.pdf")
        val second = Uri.parse("content://docs/b.pdf")

        // The chooser keeps the params' MIME type and, in multiple mode, allows several picks,
        // which reach the page in order.
        chrome.onShowFileChooser(activity.webView, callback, params("application/pdf", multiple = true))
        var chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("application/pdf", chooser.type)
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val several = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = several })
        assertArrayEquals(arrayOf(first, second), picked)

        chrome.onShowFileChooser(activity.webView, callback, params("application/pdf"))
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(first))
        assertArrayEquals(arrayOf(first), picked)

        chrome.onShowFileChooser(activity.webView, callback, params("application/pdf"))
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled chooser hands the page null, which clears the earlier pick.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(picked)

        // Preset so that the null below proves the callback ran. createIntent throws here, so the
        // client returns false and shows a toast.
        picked = arrayOf(first)
        assertFalse(chrome.onShowFileChooser(activity.webView, callback, params("application/pdf", intent = null)))
        assertNull(picked)
        assertEquals(activity.getString(R.string.file_picker_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageCaptureIsGrantedWithRuntimePermissionsElseDenied() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient

        val refused = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(refused)
        activity.answerPermissions(false)
        assertTrue(refused.denied)
        assertEquals(activity.getString(R.string.permission_denied_error), ShadowToast.getTextOfLatestToast())

        // With both permissions granted, every requested resource is granted in one call.
        val both = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(both)
        activity.answerPermissions(true)
        assertArrayEquals(both.resources, both.granted)

        // The microphone permission is held from the step before, so this request is granted at
        // once, with no dialog to answer.
        val alreadyHeld = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(alreadyHeld)
        assertArrayEquals(alreadyHeld.resources, alreadyHeld.granted)

        // A resource other than camera or microphone capture is denied at once, and grant is never
        // called.
        val other = PageRequest(PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
        assertNull(other.granted)
    }

    /**
     * Fixed to the given accept type, with no capture and no title. A null intent makes
     * createIntent throw, which acts as a chooser failure.
     */
    private fun params(type: String, multiple: Boolean = false, intent: Intent? = Intent(Intent.ACTION_GET_CONTENT).setType(type)) =
        object : FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = intent ?: throw IllegalStateException("no chooser")
        }

    /**
     * Records what the client does with the request: the resources it granted, or that it denied.
     */
    private class PageRequest(private vararg val requested: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(BuildConfig.BOOST_KIDS_BASE_URL)
        override fun getResources() = arrayOf(*requested)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }
}
