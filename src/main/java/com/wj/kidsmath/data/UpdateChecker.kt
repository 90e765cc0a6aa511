/*
 * Fetches a JSON release manifest on the IO dispatcher and turns it into an UpdateCheckResult.
 * check opens the connection and reads the body, then passes the text to parse. parse compares
 * versionCode via UpdateEngine.isNewerVersion and validates the remaining fields. Any connection,
 * HTTP or parsing error becomes Failed instead of being thrown.
 */
package com.wj.kidsmath.data

import com.wj.kidsmath.engine.UpdateEngine
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateChecker {
    suspend fun check(currentVersionCode: Int): UpdateCheckResult = withContext(Dispatchers.IO) {
        val connection = runCatching {
            // The timestamp query parameter and the no-cache header together keep caches from
            // returning a stale manifest.
            val url = URL("${System.getProperty(MANIFEST_URL_PROPERTY) ?: MANIFEST_URL}?t=${System.currentTimeMillis()}")
            (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
        }.getOrElse { return@withContext UpdateCheckResult.Failed }

        try {
            val code = connection.responseCode
            // A non-2xx status, such as 404, counts as Failed; the finally block still
            // disconnects.
            if (code !in 200..299) return@withContext UpdateCheckResult.Failed
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            parse(raw, currentVersionCode)
        } catch (_: Exception) {
            UpdateCheckResult.Failed
        } finally {
            connection.disconnect()
        }
    }

    internal fun parse(raw: String, currentVersionCode: Int): UpdateCheckResult {
        val json = runCatching { JSONObject(raw) }.getOrNull()
            ?: return UpdateCheckResult.Failed
        // A missing or non-numeric versionCode becomes 0, and isNewerVersion decides how that
        // compares.
        val versionCode = json.optInt("versionCode", 0)
        if (!UpdateEngine.isNewerVersion(versionCode, currentVersionCode)) {
            return UpdateCheckResult.UpToDate
        }

        // If the name is blank after trimming, the result is Failed even when a newer code was
        // found.
        val versionName = json.optString("versionName").trim().take(32)
        // latestUrl is tried only when url is absent or does not point to the update host.
        val downloadUrl = trustedUrl(json.optString("url"))
            ?: trustedUrl(json.optString("latestUrl"))
            ?: return UpdateCheckResult.Failed
        if (versionName.isBlank()) return UpdateCheckResult.Failed
        val notes = json.optString("notes").trim().take(120).ifBlank { null }
        return UpdateCheckResult.Available(
            UpdateInfo(
                versionName = versionName,
                versionCode = versionCode,
                url = downloadUrl,
                notes = notes
            )
        )
    }

    // Accepts only http(s) links that point at the update host; links are always returned as https.
    private fun trustedUrl(raw: String): String? = runCatching {
        val trimmed = raw.trim()
        val uri = URI(trimmed)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host
        if ((scheme != "http" && scheme != "https") || !host.equals(CDN_HOST, ignoreCase = true)) {
            null
        } else if (scheme == "https") {
            trimmed
        } else {
            "https" + trimmed.substring(uri.scheme.length)
        }
    }.getOrNull()

    private const val CDN_HOST = "updates.example"
    private const val MANIFEST_URL = "https://$CDN_HOST/apps/kids-math/release.json"
    /** Setting that points the check at another manifest, such as the stub server in stubs/. */
    private const val MANIFEST_URL_PROPERTY = "kidsmath.update.manifestUrl"
    private const val TIMEOUT_MS = 3_000
}
