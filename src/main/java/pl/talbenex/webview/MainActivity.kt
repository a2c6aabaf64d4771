/*
 * Hosts a single WebView that shows the site at the stored base URL. Navigation to that URL's host
 * stays inside the WebView; other hosts, popups, downloads and one login path are handed to Custom
 * Tabs or other apps. A JavaScript interface gives the page the native share sheet, clipboard
 * reads, media permission prompts and push-token calls. File choosers, with optional camera
 * capture, and page media-capture requests all go through one runtime-permission launcher, and the
 * pending* fields hold only one such request at a time. onCreate configures the WebView before
 * anything loads. onPause flushes cookies and pauses page media, and onResume restarts it.
 */
package pl.talbenex.webview

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import pl.talbenex.webview.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before configureWebView runs, so every helper that touches
     * binding.webView must only run after onCreate.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Registered on the page as window.TalbeNexAndroid in configureWebView; its methods run the
     * activity helpers below.
     */
    private val webAppBridge = TalbeNexWebAppBridge()
    /**
     * The WebView's callback for the open file input. Each path here that replaces or clears it
     * first passes it a result or null, so the page's input is not left waiting.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output URI of the camera intent built for the current chooser. The chooser result reads it
     * once and clears it, and falls back to it when the camera returns no data.
     */
    private var pendingCameraImageUri: Uri? = null
    /**
     * Kept while a camera-permission dialog is open so that launchPendingFileChooser can build the
     * intent after the answer arrives; that method consumes it.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * These three fields together describe the one permission request in flight. A non-null denied
     * action is treated as "a dialog is open" by requestRuntimePermissionsIfNeeded.
     */
    private var pendingRuntimePermissions: List<String> = emptyList()
    private var pendingPermissionGrantedAction: (() -> Unit)? = null
    private var pendingPermissionDeniedAction: (() -> Unit)? = null
    /**
     * The result is ignored; the dialog is shown once from onCreate and nothing depends on the
     * answer.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Shared by the file chooser, page media-capture requests and clipboard reads; whichever
     * started the dialog gets its stored callback run here.
     */
    private val runtimePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grantResults ->
        val permissions = pendingRuntimePermissions
        val grantedAction = pendingPermissionGrantedAction
        val deniedAction = pendingPermissionDeniedAction
        // The pending state is copied and cleared before any callback runs. A callback that starts
        // a new request is then not mistaken for a dialog still being open, which would deny it at
        // once.
        pendingRuntimePermissions = emptyList()
        pendingPermissionGrantedAction = null
        pendingPermissionDeniedAction = null

        // A permission counts as granted if the dialog granted it or it was already held.
        val allGranted = permissions.all { permission ->
            grantResults[permission] == true ||
                ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }

        // Example: permissions [CAMERA, RECORD_AUDIO] with results {CAMERA=true,
        // RECORD_AUDIO=false} gives the denied action. If the dialog is dismissed, grantResults
        // can be empty, and only permissions already held count.
        if (allGranted) {
            grantedAction?.invoke()
        } else {
            deniedAction?.invoke()
        }
    }

    /**
     * Receives the result of the chooser or camera intent built by buildFileChooserIntent and
     * turns it into the URI array the page's file input expects.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback
        fileChooserCallback = null
        val cameraImageUri = pendingCameraImageUri
        pendingCameraImageUri = null
        // No page is waiting, for example after onDestroy has already answered with null, so the
        // result is dropped.
        if (callback == null) {
            return@registerForActivityResult
        }

        // Branch order matters. A cancelled result gives null. A result with neither data nor clip
        // data, when a camera URI was prepared, is taken as a camera capture written to that URI.
        // Multi-select arrives as clip data, so three picked images give a three-element array. A
        // single pick arrives as data.
        val selectedUris = when {
            result.resultCode != RESULT_OK -> null
            result.data?.data == null && result.data?.clipData == null && cameraImageUri != null -> arrayOf(cameraImageUri)
            result.data?.clipData != null -> {
                val clipData = result.data?.clipData ?: return@registerForActivityResult
                Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
            }
            result.data?.data != null -> arrayOf(result.data?.data!!)
            else -> null
        }

        // A null value tells the WebView the selection was cancelled, so the input stays empty.
        callback.onReceiveValue(selectedUris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the androidx splash API
        // requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // configureWebView runs before any loadUrl or restoreState, so clients, the bridge and
        // settings are in place for the first page.
        enableImmersiveMode()
        configureWebView()
        requestNotificationPermissionIfNeeded()
        PushTokenSync.syncTokenIfPossible(this, true)
        // Returns true only when the intent carried a usable deep link, which has then already
        // started loading.
        val openedDeepLink = handleIncomingIntent(intent)

        // A deep link takes priority over restored history. Without either, the home URL (base URL
        // plus "/") is loaded.
        when {
            openedDeepLink -> Unit
            savedInstanceState != null -> binding.webView.restoreState(savedInstanceState)
            else -> binding.webView.loadUrl(homeUrl())
        }

        // Back moves through the WebView's own history first and closes the activity only when
        // there is nothing left to go back to.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
        // resumeTimers affects every WebView in the process, matching pauseTimers in onPause.
        binding.webView.resumeTimers()
        // Only restarts media that pauseWebMediaPlayback marked as playing, so media the user had
        // paused stays paused.
        resumeWebMediaPlayback()
        enableImmersiveMode()
        // Called on every resume without the true argument that onCreate and the bridge pass.
        PushTokenSync.syncTokenIfPossible(this)
    }

    override fun onPause() {
        // Cookies are flushed before the WebView is paused. The pause script is issued while the
        // WebView is still active, and it records which elements were playing.
        persistCookies()
        pauseWebMediaPlayback()
        binding.webView.onPause()
        binding.webView.pauseTimers()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the newest intent. Intents without a valid
        // deep link leave the current page as it is.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enableImmersiveMode()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes the WebView history into the bundle that onCreate later hands to restoreState.
        binding.webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The pending file input is answered with null before teardown so the page is not left
        // waiting. The WebView is then stopped and destroyed before super.onDestroy.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        binding.webView.apply {
            stopLoading()
            destroy()
        }
        super.onDestroy()
    }

    private fun configureWebView() {
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView only; acceptance is set per WebView
        // instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            // With no user gesture required, the play() calls in resumeWebMediaPlayback can
            // restart media on their own.
            mediaPlaybackRequiresUserGesture = false
            // Multiple-window support makes window.open and target=_blank reach onCreateWindow
            // below rather than loading in place.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends a marker to the default user agent. configureWebView runs once per new
            // WebView, so the marker is added once.
            userAgentString = "$userAgentString TalbeNexAndroid/1.0"
        }

        // This name must match the window.TalbeNexAndroid checks in the injected share polyfill.
        binding.webView.addJavascriptInterface(webAppBridge, "TalbeNexAndroid")
        binding.webView.isVerticalScrollBarEnabled = false
        binding.webView.isHorizontalScrollBarEnabled = false

        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                val uri = request?.url ?: return false
                // A link to another host, or the same-host login path, opens outside. Any other
                // same-host http(s) link returns false and loads in the WebView. Non-http schemes
                // always go outside.
                if (!shouldStayInsideWebView(uri) || shouldForceExternalBrowser(uri)) {
                    // The result of openExternal is returned. If no app could open the URI, false
                    // lets the WebView try to load it itself.
                    return openExternal(normalizeExternalUri(uri))
                }

                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Navigation resets page globals, so the polyfill is injected again after each
                // page finishes. Its own flag stops it from wrapping twice on one page.
                injectSharePolyfill()
                persistCookies()
                PushTokenSync.syncTokenIfPossible(this@MainActivity)
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Only one chooser can be pending, so any earlier callback is cancelled before the
                // new one is stored.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                pendingFileChooserParams = fileChooserParams
                pendingCameraImageUri = null

                // The camera is offered only for image-only accept types. If a CAMERA dialog
                // starts, the chooser is opened later from the permission callback, without the
                // camera when CAMERA is denied.
                if (shouldOfferImageCapture(fileChooserParams)) {
                    val cameraRequested = requestRuntimePermissionsIfNeeded(
                        permissions = listOf(Manifest.permission.CAMERA),
                        onGranted = { launchPendingFileChooser(includeImageCapture = true) },
                        onDenied = { launchPendingFileChooser(includeImageCapture = false) },
                    )
                    if (cameraRequested) {
                        return true
                    }
                }

                // Reached when the camera is not relevant or CAMERA is already held.
                // buildFileChooserIntent still adds the camera only for image-only inputs.
                return launchPendingFileChooser(includeImageCapture = true)
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) {
                    return
                }

                // runOnUiThread runs the block at once when already on the UI thread and posts it
                // otherwise; the launcher and toasts below are used from it.
                runOnUiThread {
                    val requestedResources = request.resources?.toList().orEmpty()
                    val grantedResources = mutableListOf<String>()
                    val runtimePermissions = mutableListOf<String>()

                    // Only video and audio capture are mapped, to CAMERA and RECORD_AUDIO. A
                    // request for video plus another resource is granted video only.
                    if (requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        grantedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        runtimePermissions.add(Manifest.permission.CAMERA)
                    }
                    if (requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        grantedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                        runtimePermissions.add(Manifest.permission.RECORD_AUDIO)
                    }

                    // A request with no video or audio capture is denied outright.
                    if (grantedResources.isEmpty()) {
                        request.deny()
                        return@runOnUiThread
                    }

                    // Example: an audio-only request with RECORD_AUDIO missing starts a dialog and
                    // grants audio capture if it is allowed. While another dialog is open, it is
                    // denied at once with a toast.
                    val launchedPermissionFlow = requestRuntimePermissionsIfNeeded(
                        permissions = runtimePermissions,
                        onGranted = {
                            request.grant(grantedResources.toTypedArray())
                        },
                        onDenied = {
                            request.deny()
                            Toast.makeText(
                                this@MainActivity,
                                R.string.permission_denied_error,
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                    )

                    // Runtime permissions are already held, so grant right away.
                    if (!launchedPermissionFlow) {
                        request.grant(grantedResources.toTypedArray())
                    }
                }
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // Without a transport message no window can be handed back, so the popup is
                // refused.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                // Popup windows are never shown; their first navigation is opened externally.
                val tempWebView = WebView(this@MainActivity)
                // This WebView is never attached to the layout. Whatever URL the popup first tries
                // to load is sent to openExternal, with the login-path rewrite applied.
                tempWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): Boolean {
                        val uri = request?.url ?: return false
                        return openExternal(normalizeExternalUri(uri))
                    }
                }
                transport.webView = tempWebView
                // Sending the message hands tempWebView to the WebView as the new window, which
                // starts the popup's navigation into it.
                resultMsg.sendToTarget()
                return true
            }
        }

        // Downloads are not saved by the app. The URL goes to openExternal, so http(s) downloads
        // open in a Custom Tab.
        binding.webView.setDownloadListener { url, _, _, _, _ ->
            if (url.isNullOrBlank()) {
                return@setDownloadListener
            }
            openExternal(Uri.parse(url))
        }

    }

    private fun buildFileChooserIntent(
        fileChooserParams: WebChromeClient.FileChooserParams?,
        includeImageCapture: Boolean = true,
    ): Intent? {
        val allowMultiple = fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        if (includeImageCapture && shouldOfferImageCapture(fileChooserParams)) {
            val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            }
            // Side effect: sets pendingCameraImageUri. The intent is built right before launch, so
            // the result callback sees that URI.
            val cameraIntent = createCameraCaptureIntent()
            return Intent.createChooser(contentIntent, null).apply {
                if (cameraIntent != null) {
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent))
                }
            }
        }

        // Only this branch and the image branch carry EXTRA_ALLOW_MULTIPLE; the fallback intent
        // below always picks one file.
        val baseIntent = fileChooserParams?.createIntent()
        return if (baseIntent != null) {
            baseIntent.apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            }
        } else {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
        }
    }

    /**
     * Consumes the stored params. Any failure to build or launch answers the page with null, shows
     * a toast and returns false. Returns true only when the picker activity was started.
     */
    private fun launchPendingFileChooser(includeImageCapture: Boolean): Boolean {
        val fileChooserParams = pendingFileChooserParams
        pendingFileChooserParams = null

        val chooserIntent = try {
            buildFileChooserIntent(
                fileChooserParams = fileChooserParams,
                includeImageCapture = includeImageCapture,
            )
        } catch (_: Exception) {
            null
        }
        if (chooserIntent == null) {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            Toast.makeText(this, R.string.file_picker_error, Toast.LENGTH_SHORT).show()
            return false
        }

        return try {
            fileChooserLauncher.launch(chooserIntent)
            true
        } catch (_: ActivityNotFoundException) {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            Toast.makeText(this, R.string.file_picker_error, Toast.LENGTH_SHORT).show()
            false
        }
    }

    private fun shouldOfferImageCapture(
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // Accept types are trimmed, lowercased and stripped of blanks. An input with no accept
        // attribute gives an empty list and so gets the generic picker.
        val acceptedTypes = fileChooserParams?.acceptTypes
            ?.mapNotNull { it?.trim()?.lowercase(Locale.ROOT) }
            ?.filter { it.isNotBlank() }
            .orEmpty()

        if (acceptedTypes.isEmpty()) {
            return false
        }

        return acceptedTypes.all { acceptType ->
            acceptType == "image/*" ||
                acceptType.startsWith("image/") ||
                acceptType in setOf(".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp", ".heic", ".heif")
        }
    }

    /**
     * Returns null, leaving pendingCameraImageUri null, when no output file can be created or no
     * activity handles image capture. The chooser is then built without a camera entry.
     */
    private fun createCameraCaptureIntent(): Intent? {
        val outputUri = createCameraCaptureUri() ?: return null
        pendingCameraImageUri = outputUri

        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The output URI is also placed in clip data, so the read and write grant flags on the
            // intent apply to it.
            clipData = ClipData.newUri(contentResolver, "camera-image", outputUri)
        }.also { cameraIntent ->
            val resolvedActivities = packageManager.queryIntentActivities(
                cameraIntent,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
            if (resolvedActivities.isEmpty()) {
                pendingCameraImageUri = null
                return null
            }

            // Each matching camera package is also given explicit read and write access, since the
            // chooser may start it in a way that bypasses the intent's grant flags.
            resolvedActivities.forEach { resolveInfo ->
                grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    outputUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
        }
    }

    private fun createCameraCaptureUri(): Uri? {
        return try {
            // Temp files go into a camera-images folder under the cache directory.
            // FileProvider.getUriForFile needs the authority and this folder to match a provider
            // declaration. Any failure gives null and drops the camera option.
            val directory = File(cacheDir, "camera-images").apply { mkdirs() }
            val file = File.createTempFile("talbenex-camera-", ".jpg", directory)
            FileProvider.getUriForFile(this, "pl.talbenex.webview.fileprovider", file)
        } catch (_: Exception) {
            null
        }
    }

    private fun enableImmersiveMode() {
        // Content is drawn edge to edge and only the status bar is hidden; a swipe shows it
        // briefly. The call is repeated on resume and on focus gain, because the bar can come back
        // after those.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.statusBars())
    }

    private fun clipboardManager(): ClipboardManager? {
        return getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    }

    /**
     * A loose check on clipboard text. A data:image/ prefix always counts. Otherwise only http(s)
     * URLs count, when the path ends in an image extension or the whole lowercased URL contains
     * image, img, photo, picture or cdn anywhere, including host and query.
     */
    private fun clipboardLooksLikeImageUrl(value: String?): Boolean {
        val candidate = value?.trim().orEmpty()
        if (candidate.isBlank()) {
            return false
        }

        if (candidate.startsWith("data:image/", ignoreCase = true)) {
            return true
        }

        val uri = runCatching { Uri.parse(candidate) }.getOrNull() ?: return false
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) {
            return false
        }

        val normalized = uri.toString().lowercase(Locale.ROOT)
        val path = uri.path?.lowercase(Locale.ROOT).orEmpty()
        return path.matches(Regex(".*\\.(png|jpe?g|webp|gif|bmp|svg|tiff?|heic|heif)$")) ||
            normalized.contains("image") ||
            normalized.contains("img") ||
            normalized.contains("photo") ||
            normalized.contains("picture") ||
            normalized.contains("cdn")
    }

    /**
     * Returns the same JSON format as the overload below, without the permission step.
     */
    private fun clipboardPayloadJson(): String {
        val clip = clipboardManager()?.primaryClip ?: return ""
        val payload = JSONObject()
        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index)
            val clipboardUri = item.uri
            val clipboardDataUrl = clipboardUri?.let { contentUriToDataUrl(it) }.orEmpty()
            if (clipboardDataUrl.isNotBlank()) {
                payload.put("kind", "data_url")
                payload.put("value", clipboardDataUrl)
                return payload.toString()
            }

            val clipboardText = item.coerceToText(this)?.toString()?.trim().orEmpty()
            if (clipboardLooksLikeImageUrl(clipboardText)) {
                payload.put("kind", "text")
                payload.put("value", clipboardText)
                return payload.toString()
            }
        }

        return ""
    }

    /**
     * Returns {"kind":"data_url","value":...} for an image content URI,
     * {"kind":"text","value":...} for image-like text, {"kind":"permission_requested"}, or "" when
     * no item matches. Items are checked in order and the first match wins.
     */
    private fun clipboardPayloadJson(requestPermissionIfNeeded: Boolean): String {
        val clip = clipboardManager()?.primaryClip ?: return ""
        val payload = JSONObject()
        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index)
            val clipboardUri = item.uri
            // For a URI item, a started or already-open media-permission dialog ends the read with
            // permission_requested so the page can ask again later. When the permissions are
            // already held, reading continues.
            if (clipboardUri != null && requestPermissionIfNeeded && requestClipboardMediaPermissionsIfNeeded()) {
                payload.put("kind", "permission_requested")
                return payload.toString()
            }

            // If the URI cannot be read as an image, the same item's text form is tried next.
            val clipboardDataUrl = clipboardUri?.let { contentUriToDataUrl(it) }.orEmpty()
            if (clipboardDataUrl.isNotBlank()) {
                payload.put("kind", "data_url")
                payload.put("value", clipboardDataUrl)
                return payload.toString()
            }

            val clipboardText = item.coerceToText(this)?.toString()?.trim().orEmpty()
            if (clipboardLooksLikeImageUrl(clipboardText)) {
                payload.put("kind", "text")
                payload.put("value", clipboardText)
                return payload.toString()
            }
        }

        return ""
    }

    private fun clipboardText(): String {
        val clip = clipboardManager()?.primaryClip ?: return ""
        for (index in 0 until clip.itemCount) {
            // Returns the first clipboard item whose text form is not blank, trimmed, or "" when
            // there is none.
            val clipboardText = clip.getItemAt(index).coerceToText(this)?.toString()?.trim().orEmpty()
            if (clipboardText.isNotBlank()) {
                return clipboardText
            }
        }

        return ""
    }

    /**
     * Returns null for non-image MIME types, empty or unreadable streams, and any exception, such
     * as a URI this app cannot open. The whole image is read into memory.
     */
    private fun contentUriToDataUrl(uri: Uri): String? {
        return try {
            val mimeType = contentResolver.getType(uri) ?: return null
            if (!mimeType.startsWith("image/")) {
                return null
            }

            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
            if (bytes.isEmpty()) {
                return null
            }

            "data:$mimeType;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A cheap check that reads no content. Any item with a URI counts, whatever its type.
     */
    private fun clipboardContainsImageOrImageUrlHint(): Boolean {
        val clip = clipboardManager()?.primaryClip ?: return false

        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index)
            if (item.uri != null) {
                return true
            }

            val clipboardText = item.coerceToText(this)?.toString()?.trim().orEmpty()
            if (clipboardLooksLikeImageUrl(clipboardText)) {
                return true
            }
        }

        return false
    }

    private fun clipboardMediaPermissions(): List<String> {
        // Android 13 and later use the separate image and video read permissions; older versions
        // use the storage read permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Nothing is retried when access is granted; a later readClipboardPayload call does the read.
     * The returned Boolean comes from requestRuntimePermissionsIfNeeded.
     */
    private fun requestClipboardMediaPermissionsIfNeeded(): Boolean {
        val permissions = clipboardMediaPermissions()
        if (permissions.isEmpty()) {
            return false
        }

        return requestRuntimePermissionsIfNeeded(
            permissions = permissions,
            onGranted = { },
            onDenied = {
                Toast.makeText(
                    this,
                    R.string.permission_denied_error,
                    Toast.LENGTH_SHORT,
                ).show()
            },
        )
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The notification permission is requested only on Android 13 and later, and only while it
        // is not held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            return
        }

        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Returns true when a permission dialog was launched, the callbacks running once it is answered,
    // or when one is already open, the request then being denied at once.
    private fun requestRuntimePermissionsIfNeeded(
        permissions: List<String>,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
    ): Boolean {
        // The list is normalised first. Example: [CAMERA, " CAMERA", RECORD_AUDIO] with
        // RECORD_AUDIO held becomes [CAMERA]. An all-held list returns false, and the caller
        // proceeds directly.
        val missingPermissions = permissions
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

        if (missingPermissions.isEmpty()) {
            return false
        }

        // The stored callbacks of the open dialog are kept rather than overwritten, so their
        // result still reaches the original requester.
        if (pendingPermissionDeniedAction != null) {
            onDenied()
            return true
        }

        pendingRuntimePermissions = missingPermissions
        pendingPermissionGrantedAction = onGranted
        pendingPermissionDeniedAction = onDenied
        runtimePermissionsLauncher.launch(missingPermissions.toTypedArray())
        return true
    }

    private fun handleIncomingIntent(sourceIntent: Intent?): Boolean {
        val targetUrl = resolveDeepLinkTarget(sourceIntent?.data) ?: return false
        binding.webView.loadUrl(targetUrl)
        return true
    }

    private fun shouldStayInsideWebView(uri: Uri): Boolean {
        if (uri.scheme !in listOf("http", "https")) {
            return false
        }

        val appHost = Uri.parse(baseUrl()).host.orEmpty().lowercase(Locale.ROOT)
        val targetHost = uri.host.orEmpty().lowercase(Locale.ROOT)

        return targetHost == appHost
    }

    private fun shouldForceExternalBrowser(uri: Uri): Boolean {
        if (!shouldStayInsideWebView(uri)) {
            return true
        }

        // The same-host exception matches only the exact login path checked below,
        // case-insensitively. A trailing slash or extra segment does not match.
        val path = uri.encodedPath.orEmpty().lowercase(Locale.ROOT)
        return path == "/login/google"
    }

    /**
     * Adds app=1 to the same-host login path unless it already has a non-blank app value. Example:
     * "/login/google?next=/x" becomes "?next=/x&app=1"; "?app=" becomes "?app=&app=1".
     */
    private fun normalizeExternalUri(uri: Uri): Uri {
        if (!shouldStayInsideWebView(uri)) {
            return uri
        }

        val path = uri.encodedPath.orEmpty().lowercase(Locale.ROOT)
        if (path != "/login/google") {
            return uri
        }

        val hasAppFlag = uri.getQueryParameter("app")?.isNotBlank() == true
        if (hasAppFlag) {
            return uri
        }

        return uri.buildUpon()
            .appendQueryParameter("app", "1")
            .build()
    }

    private fun resolveDeepLinkTarget(uri: Uri?): String? {
        val safeUri = uri ?: return null
        // Scheme and host are lowercased before comparison, so the companion constants must stay
        // lowercase.
        if (safeUri.scheme?.lowercase(Locale.ROOT) != APP_DEEP_LINK_SCHEME) {
            return null
        }

        if (safeUri.host?.lowercase(Locale.ROOT) != APP_DEEP_LINK_OPEN_HOST) {
            return null
        }

        return normalizeInternalTarget(safeUri.getQueryParameter("target"))
    }

    /**
     * A blank target gives the home URL. A "/" path is appended to the base URL directly. Text
     * without a scheme is joined with "/", so "lessons/5" gives base + "/lessons/5". An absolute
     * URL is kept only for the app's host. Anything else gives null, and the deep link is ignored.
     */
    private fun normalizeInternalTarget(rawTarget: String?): String? {
        val target = rawTarget?.trim().orEmpty()
        if (target.isBlank()) {
            return homeUrl()
        }

        if (target.startsWith("/")) {
            return "${baseUrl()}$target"
        }

        val parsed = runCatching { Uri.parse(target) }.getOrNull() ?: return null
        if (parsed.scheme.isNullOrBlank()) {
            return "${baseUrl()}/$target"
        }

        return if (shouldStayInsideWebView(parsed)) target else null
    }

    private fun openExternal(uri: Uri): Boolean {
        // http(s) goes to a Custom Tab. Other schemes, such as mailto: or tel:, go to any app that
        // can browse them, and a toast is shown when none can.
        if (uri.scheme in listOf("http", "https")) {
            return openInCustomTab(uri)
        }

        return try {
            startActivity(
                Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                },
            )
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.external_browser_error, Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * Custom Tabs with the title hidden. launchUrl throws when no activity can take the URL; a
     * plain VIEW intent is then tried before giving up with a toast.
     */
    private fun openInCustomTab(uri: Uri): Boolean {
        return try {
            CustomTabsIntent.Builder()
                .setShowTitle(false)
                .build()
                .launchUrl(this, uri)
            true
        } catch (_: ActivityNotFoundException) {
            try {
                val fallbackIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                startActivity(fallbackIntent)
                true
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, R.string.external_browser_error, Toast.LENGTH_SHORT).show()
                false
            }
        }
    }

    private fun openShareSheet(url: String, title: String, text: String): Boolean {
        val sanitizedUrl = url.trim()
        val sanitizedTitle = title.trim()
        val sanitizedText = text.trim()
        val shareText = when {
            sanitizedText.isNotBlank() && sanitizedUrl.isNotBlank() -> "$sanitizedText\n$sanitizedUrl"
            sanitizedText.isNotBlank() -> sanitizedText
            sanitizedUrl.isNotBlank() -> sanitizedUrl
            else -> ""
        }

        if (shareText.isBlank()) {
            return false
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
            if (sanitizedTitle.isNotBlank()) {
                putExtra(Intent.EXTRA_SUBJECT, sanitizedTitle)
            }
        }

        return try {
            // A chooser is always shown instead of the default target; the null title leaves the
            // system default heading.
            startActivity(Intent.createChooser(shareIntent, null))
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.external_browser_error, Toast.LENGTH_SHORT).show()
            false
        }
    }

    // Routes navigator.share in the page to the native share sheet.
    private fun injectSharePolyfill() {
        // The script exits if the bridge is missing, and skips pages already patched through its
        // flag. Otherwise it replaces navigator.share even when the browser has its own. The
        // promise resolves when the bridge returns true and rejects with a NotAllowedError-shaped
        // object otherwise.
        binding.webView.evaluateJavascript(
            """
            (function() {
              if (!window.TalbeNexAndroid || typeof window.TalbeNexAndroid.share !== 'function') {
                return;
              }
              if (navigator.share && navigator.__talbeNexNativeShareReady) {
                return;
              }
              navigator.share = function(data) {
                return new Promise(function(resolve, reject) {
                  try {
                    var payload = data && typeof data === 'object' ? data : {};
                    var ok = !!window.TalbeNexAndroid.share(JSON.stringify({
                      url: String(payload.url || ''),
                      title: String(payload.title || ''),
                      text: String(payload.text || '')
                    }));
                    if (ok) {
                      resolve();
                      return;
                    }
                  } catch (error) {
                    reject(error);
                    return;
                  }
                  reject({ name: 'NotAllowedError', message: 'Share unavailable' });
                });
              };
              navigator.__talbeNexNativeShareReady = true;
            })();
            """.trimIndent(),
            null,
        )
    }

    private fun pauseWebMediaPlayback() {
        // Each audio and video element is marked "1" if it was playing and "0" otherwise, then
        // paused. Script errors are swallowed so one element cannot stop the rest.
        binding.webView.evaluateJavascript(
            """
            (function() {
              try {
                Array.prototype.forEach.call(document.querySelectorAll('audio,video'), function(node) {
                  node.dataset.bcAndroidWasPlaying = (!node.paused && !node.ended) ? '1' : '0';
                  if (typeof node.pause === 'function') {
                    node.pause();
                  }
                });
              } catch (error) {}
            })();
            """.trimIndent(),
            null,
        )
    }

    private fun resumeWebMediaPlayback() {
        // Only elements marked "1" are played, and each mark is reset to "0" first. The
        // app-bg-music element stays paused while the body has one of the four learning or video
        // classes. Rejected play() promises, such as autoplay refusals, are ignored.
        binding.webView.evaluateJavascript(
            """
            (function() {
              try {
                var appMusicBlocked =
                  document.body &&
                  (
                    document.body.classList.contains('child-page-learning') ||
                    document.body.classList.contains('child-page-learning-detail') ||
                    document.body.classList.contains('child-page-videos') ||
                    document.body.classList.contains('child-page-video-detail')
                  );

                Array.prototype.forEach.call(
                  document.querySelectorAll('audio[data-bc-android-was-playing="1"],video[data-bc-android-was-playing="1"]'),
                  function(node) {
                    node.dataset.bcAndroidWasPlaying = '0';
                    if (appMusicBlocked && node.id === 'app-bg-music') {
                      return;
                    }
                    if (typeof node.play === 'function') {
                      node.play().catch(function () {});
                    }
                  }
                );
              } catch (error) {}
            })();
            """.trimIndent(),
            null,
        )
    }

    private fun persistCookies() {
        try {
            // flush writes cookies to persistent storage. Any exception is swallowed, so lifecycle
            // and page callbacks never fail here.
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
    }

    private fun baseUrl(): String {
        // Read on each call, so a base URL saved through the bridge takes effect for later
        // navigation checks and deep links without reloading the current page.
        return TalbeNexPrefs.baseUrl(this)
    }

    /**
     * normalizeInternalTarget appends paths to baseUrl() directly, while this adds the trailing
     * slash.
     */
    private fun homeUrl(): String = "${baseUrl()}/"

    // Bridge calls arrive on a background thread; each one runs its work on the UI thread and waits for it.
    private inner class TalbeNexWebAppBridge {
        @JavascriptInterface
        fun share(payloadJson: String?): Boolean {
            // Malformed or null JSON becomes an empty object. All three fields are then "", and
            // openShareSheet returns false.
            val payload = try {
                JSONObject(payloadJson ?: "{}")
            } catch (_: Exception) {
                JSONObject()
            }
            val url = payload.optString("url", "")
            val title = payload.optString("title", "")
            val text = payload.optString("text", "")

            // On the main thread the work is called directly and no latch is needed.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return openShareSheet(url, title, text)
            }

            // The bridge thread blocks until the UI thread has run the work. The latch also makes
            // the result written there visible after await returns.
            val latch = CountDownLatch(1)
            var result = false

            runOnUiThread {
                try {
                    result = openShareSheet(url, title, text)
                } finally {
                    // countDown is in finally so the waiting bridge thread is released even if the
                    // work throws; the result then stays false.
                    latch.countDown()
                }
            }

            latch.await()
            return result
        }

        @JavascriptInterface
        fun hasClipboardImageOrImageUrl(): Boolean {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return clipboardContainsImageOrImageUrlHint()
            }

            val latch = CountDownLatch(1)
            var result = false

            runOnUiThread {
                try {
                    result = clipboardContainsImageOrImageUrlHint()
                } finally {
                    latch.countDown()
                }
            }

            latch.await()
            return result
        }

        @JavascriptInterface
        fun requestClipboardPermissions(): Boolean {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return requestClipboardMediaPermissionsIfNeeded()
            }

            val latch = CountDownLatch(1)
            var result = false

            runOnUiThread {
                try {
                    result = requestClipboardMediaPermissionsIfNeeded()
                } finally {
                    latch.countDown()
                }
            }

            latch.await()
            return result
        }

        @JavascriptInterface
        fun readClipboardPayload(): String {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return clipboardPayloadJson(requestPermissionIfNeeded = true)
            }

            val latch = CountDownLatch(1)
            var result = ""

            runOnUiThread {
                try {
                    result = clipboardPayloadJson(requestPermissionIfNeeded = true)
                } finally {
                    latch.countDown()
                }
            }

            latch.await()
            return result
        }

        @JavascriptInterface
        fun readClipboardText(): String {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return clipboardText()
            }

            val latch = CountDownLatch(1)
            var result = ""

            runOnUiThread {
                try {
                    result = clipboardText()
                } finally {
                    latch.countDown()
                }
            }

            latch.await()
            return result
        }

        @JavascriptInterface
        fun getPushToken(): String {
            return PushTokenSync.lastToken(this@MainActivity)
        }

        @JavascriptInterface
        fun syncPushToken(): Boolean {
            PushTokenSync.syncTokenIfPossible(this@MainActivity, true)
            return true
        }

        @JavascriptInterface
        fun setBaseUrl(rawUrl: String?): Boolean {
            val normalized = rawUrl?.trim().orEmpty()
            if (normalized.isBlank() || !shouldStayInsideWebView(Uri.parse(normalized))) {
                return false
            }

            TalbeNexPrefs.setBaseUrl(this@MainActivity, normalized)
            return true
        }
    }

    companion object {
        private const val APP_DEEP_LINK_SCHEME = "talbenex"
        private const val APP_DEEP_LINK_OPEN_HOST = "open"
    }
}
