/*
 * Shared Robolectric helpers that launch the activity, reach its WebView, call the JavaScript
 * bridge, answer permission dialogs, reset FileProvider roots and build a fake WebResourceRequest.
 * bridge and answerPermissions both drain the main looper, so the UI work they trigger has run
 * before they return.
 */
package pl.talbenex.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Starts MainActivity and, as a person would, answers its notification permission dialog (refused).
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { it.get().answerPermissions(false) }

val MainActivity.webView: WebView
    get() = findViewById(R.id.webView)!!

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

// Calls a bridge method as the page does: on a background thread, while the UI thread runs.
fun MainActivity.bridge(method: String, vararg args: Any?): Any? {
    val bridge = shadowOf(webView).getJavascriptInterface("TalbeNexAndroid")
    // Takes the first public method with that name, so overloads are not told apart. An unknown
    // name throws NoSuchElementException.
    val function = bridge.javaClass.methods.first { it.name == method }
    var result: Any? = null
    // Idling the main looper while the thread runs lets a bridge method that waits on UI-thread
    // work finish instead of blocking. join(5) checks again every 5 ms.
    val thread = Thread { result = function.invoke(bridge, *args) }.apply { start() }
    while (thread.isAlive) {
        idleMain()
        thread.join(5)
    }
    idleMain()
    return result
}

// Answers the permission dialog that is open, as a person would.
fun MainActivity.answerPermissions(granted: Boolean) {
    val dialog = shadowOf(this).nextStartedActivityForResult.intent
    // Cleared so the dialog is not read again as the next started activity.
    shadowOf(this).clearNextStartedActivities()
    val names = dialog.getStringArrayExtra(PERMISSION_NAMES)!!
    if (granted) {
        // Granting on the application makes later permission checks pass without another dialog.
        shadowOf(application).grantPermissions(*names)
    }
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // One result per name, either all granted or all denied.
    val answer = Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, IntArray(names.size) { result })
    shadowOf(this).receiveResult(dialog, Activity.RESULT_OK, answer)
    idleMain()
}

private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

// FileProvider caches its roots statically, while each test has its own data folder.
fun clearFileProviderCache() {
    // Clearing forces the next getUriForFile to build its roots from the current test's folders.
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

/**
 * A main-frame GET with a user gesture and no redirect, for any URL.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
