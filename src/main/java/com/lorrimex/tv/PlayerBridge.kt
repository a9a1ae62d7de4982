package com.lorrimex.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * External players (Vimu / MX / VLC / ADM) exposed to the site as the JS object "LorrimexPlayers".
 * The site calls LorrimexPlayers.play(...) for the chosen player; the player's end state is
 * turned into JSON by [parseResult].
 */
class PlayerBridge(
    private val activity: Activity,
    private val launch: (Intent) -> Unit,
) {

    @Volatile var currentUrl: String? = null
    @Volatile private var lastCode: String? = null

    /** Codes of the installed players as JSON: ["vimu","mx", ...]. */
    @JavascriptInterface
    fun listPlayers(): String {
        if (!isOwnPage()) return "[]"
        // The result follows PLAYERS order, since it is a linked map.
        val found = PLAYERS.keys.filter { installedPackage(it) != null }
        return JSONArray(found).toString()
    }

    /**
     * Launch [code] with the stream. Returns true if it launched, false if the player isn't
     * installed or nothing could handle the stream.
     */
    @JavascriptInterface
    fun play(code: String, url: String, title: String, positionMs: Long): Boolean {
        if (!isOwnPage()) return false
        val pkg = installedPackage(code) ?: return false
        val intent = buildIntent(code, pkg, url, title, positionMs)
        if (intent.resolveActivity(activity.packageManager) == null) {
            Log.w(TAG, "Nothing handles the stream in $pkg")
            return false
        }

        // This is recorded only after the intent resolves, so a refused call leaves the previous
        // code for parseResult.
        lastCode = code
        // JavascriptInterface methods run off the main thread, so the launch is posted to the UI
        // thread.
        activity.runOnUiThread { launch(intent) }
        return true
    }

    /**
     * The player's end state as JSON:
     * {"player":"mx","position":123.4,"duration":5400.0,"completed":true}
     * position/duration in seconds (0 when unknown), completed = finished to the end.
     */
    fun parseResult(resultCode: Int, data: Intent?): String {
        val position = longExtra(data, "position", "extra_position")
        val duration = longExtra(data, "duration", "extra_duration")
        val endedBy = data?.getStringExtra("end_by")
        // An "end_by" extra decides on its own. Otherwise completion needs RESULT_OK, a known
        // duration and a position within COMPLETE_GAP_MS of the end: duration 5,400,000 with
        // position 5,392,000 passes, since 5,392,000 ≥ 5,390,000.
        val completed = when {
            endedBy != null -> endedBy == "playback_completion"
            else -> resultCode == Activity.RESULT_OK && duration > 0 && position >= duration - COMPLETE_GAP_MS
        }
        // Milliseconds become seconds here, so 5,392,000 is written as 5392.0. "player" is left
        // out when no play call has launched anything.
        return JSONObject()
            .put("player", lastCode)
            .put("position", position / 1000.0)
            .put("duration", duration / 1000.0)
            .put("completed", completed)
            .toString()
    }

    /** First numeric value among the given intent extras, as a long. */
    private fun longExtra(data: Intent?, vararg keys: String): Long {
        val bundle = data?.extras ?: return 0L
        for (key in keys) {
            // Keys are tried in order and non-numeric values are skipped. No extras or no numeric
            // match gives 0.
            when (val value = bundle.get(key)) {
                is Number -> return value.toLong()
            }
        }
        return 0L
    }

    private fun buildIntent(code: String, pkg: String, url: String, title: String, positionMs: Long): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
            .setPackage(pkg)
        val uri = Uri.parse(url)

        // ADM gets only the URI, with no MIME type and no extras.
        if (code == "adm") return intent.setData(uri)

        intent.setDataAndType(uri, "video/*")
        intent.putExtra("title", title)
        when (code) {
            "vlc" -> intent.putExtra("position", positionMs)
            "mx" -> {
                // "mx" and "vimu" take the position as an Int via toInt, while "vlc" keeps the
                // Long.
                intent.putExtra("position", positionMs.toInt())
                intent.putExtra("return_result", true)
            }
            "vimu" -> {
                intent.putExtra("forcename", title)
                intent.putExtra("position", positionMs.toInt())
            }
        }
        return intent
    }

    /**
     * The first installed package in list order wins, and an unknown code gives null.
     */
    private fun installedPackage(code: String): String? =
        PLAYERS[code]?.firstOrNull { isInstalled(it) }

    private fun isInstalled(pkg: String): Boolean = try {
        activity.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private fun isOwnPage(): Boolean {
        // Until a URL is set, every call is refused.
        val url = currentUrl ?: return false
        return isOwnHost(Uri.parse(url).host)
    }

    companion object {
        const val NAME = "LorrimexPlayers"
        private const val TAG = "PlayerBridge"

        // A position within this many milliseconds of the end counts as "watched to the end"
        // when the player reports no end reason.
        private const val COMPLETE_GAP_MS = 10_000L

        /** Known players and their packages, tried in order. */
        private val PLAYERS = linkedMapOf(
            "vimu" to listOf("net.gtvbox.vimuhd", "net.gtvbox.videoplayer"),
            "mx" to listOf("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.television"),
            "vlc" to listOf("org.videolan.vlc"),
            "adm" to listOf("com.dv.adm.pay", "com.dv.adm"),
        )

        /** Hosts the bridge trusts; the loaded URL's host is checked on every call. */
        private val ALLOWED_HOSTS = listOf("video.example", "video-mirror.example", "video-staging.example")

        fun isOwnHost(host: String?): Boolean {
            if (host == null) return false
            // This matches the host exactly or as a subdomain. The leading dot stops
            // "xvideo.example" from matching "video.example".
            return ALLOWED_HOSTS.any { host == it || host.endsWith(".$it") }
        }
    }
}
