/*
 * Reads and writes the portal base URL in its own preferences file, and gives the build default
 * whenever nothing, or only blanks, is stored.
 */
package pl.talbenex.webview

import android.content.Context

// The portal address, set by the page through the bridge; kept without a trailing slash.
object TalbeNexPrefs {
    private const val PREFS_NAME = "talbenex_prefs"
    private const val KEY_BASE_URL = "base_url"

    fun baseUrl(context: Context): String {
        val stored = prefs(context).getString(KEY_BASE_URL, null).orEmpty()
        return stored.ifBlank { BuildConfig.BOOST_KIDS_BASE_URL }
    }

    fun setBaseUrl(context: Context, url: String) {
        // Trims first, then strips trailing slashes: "  a//  " is stored as "a". Blank input
        // stores "", which reads back as the default.
        prefs(context).edit().putString(KEY_BASE_URL, url.trim().trimEnd('/')).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
