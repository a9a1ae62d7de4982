/*
 * Runs MainActivity under Robolectric and drives the PlayerBridge it registers directly. The tests
 * fake page loads through the WebView's client, install fake player packages through the shadow
 * package manager, and read launched intents and evaluated JavaScript back from the shadows. The
 * checks cover which host may list players, the intents sent to each player, refusal rules, and
 * how a player's returned extras become the JSON handed to the page.
 */
package com.lorrimex.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: PlayerBridge

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setContentView put the WebView as the only child of the content frame.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // This is the same bridge instance MainActivity made, so currentUrl set by the client is
        // visible here.
        bridge = shadowOf(webView).getJavascriptInterface(PlayerBridge.NAME) as PlayerBridge
    }

    /**
     * Goes through MainActivity's client, which stores the URL as the bridge's currentUrl.
     */
    private fun open(url: String) = shadowOf(webView).webViewClient.onPageStarted(webView, url, null)

    /** Installs [pkg]; with [types], an activity of it handles https streams of each type (null: none). */
    private fun install(pkg: String, vararg types: String?) {
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        val player = ComponentName(pkg, "$pkg.Player")
        // With no types the package is installed but no activity of it can view a stream, which
        // the refusal tests rely on.
        if (types.isNotEmpty()) pm.addActivityIfNotPresent(player)
        for (type in types) pm.addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
            // A null type adds a filter with no MIME type, matching an https intent that carries
            // only data.
            type?.let { addDataType(it) }
        })
    }

    /** Launches VLC from the site, has it return [data], and reads what the page was handed. */
    private fun result(code: Int, data: Intent): JSONObject {
        open(SITE)
        install("org.videolan.vlc", "video/*")
        assertTrue(bridge.play("vlc", STREAM, "Film", 0))
        // Delivers the result to onActivityResult, which evaluates the onPlayerResult call.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
        // The first "onPlayerResult(" is the call, not the window guard, so this leaves just the
        // JSON argument.
        return JSONObject(shadowOf(webView).lastEvaluatedJavascript.substringAfter("onPlayerResult(").removeSuffix(")"))
    }

    @Test
    fun startsOnTheSiteWithTheBridge() {
        // The launcher intent resolving to MainActivity shows it is the app's entry point.
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(SITE, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun listsInstalledPlayersOnlyToTheSite() {
        install("org.videolan.vlc")
        install("com.mxtech.videoplayer.ad")
        // No page has started yet, so currentUrl is unset and nothing is listed.
        assertEquals("[]", bridge.listPlayers())
        // xvideo.example only ends with the site's name and about:blank has no host; both must be
        // refused.
        for (foreign in listOf("https://xvideo.example/", "about:blank")) {
            open(foreign)
            assertEquals("[]", bridge.listPlayers())
        }
        // A subdomain of the site counts as the site.
        open("https://m.video.example/watch")
        assertEquals("[\"mx\",\"vlc\"]", bridge.listPlayers())
    }

    @Test
    fun launchesThePlayerWithItsExtras() {
        open(SITE)
        install("com.mxtech.videoplayer.ad", "video/*")
        assertTrue(bridge.play("mx", STREAM, "Film", 5_000))
        val mx = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, mx.action)
        assertEquals("com.mxtech.videoplayer.ad", mx.`package`)
        assertEquals("video/*", mx.type)
        assertEquals("Film", mx.getStringExtra("title"))
        assertEquals(5_000, mx.extras!!.get("position"))
        assertTrue(mx.getBooleanExtra("return_result", false))

        // Its filter has no MIME type, so the test expects an intent with only the stream URI and
        // no extras.
        install("com.dv.adm", null)
        assertTrue(bridge.play("adm", STREAM, "Film", 5_000))
        val adm = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Uri.parse(STREAM), adm.data)
        assertNull(adm.type)
        assertNull(adm.extras)
    }

    @Test
    fun refusesAMissingPlayerOrOneThatCannotPlay() {
        open(SITE)
        assertFalse(bridge.play("vlc", STREAM, "Film", 0))
        install("org.videolan.vlc")
        // Installed, but without an activity for the stream, still refused.
        assertFalse(bridge.play("vlc", STREAM, "Film", 0))
    }

    @Test
    fun handsTheEndStateToThePage() {
        // Nothing has been launched yet, so no player is named.
        assertFalse(JSONObject(bridge.parseResult(Activity.RESULT_OK, null)).has("player"))

        // The VLC-specific millisecond extras win over the unusable "position"; 5,390,000 ms
        // becomes 5390.0 s, and 10,000 ms before the end still counts as completed.
        val vlc = result(Activity.RESULT_OK, Intent().putExtra("position", "x")
            .putExtra("extra_position", 5_390_000L).putExtra("extra_duration", 5_400_000L))
        assertEquals("vlc", vlc.getString("player"))
        assertEquals(5390.0, vlc.getDouble("position"), 0.0)
        assertEquals(5400.0, vlc.getDouble("duration"), 0.0)
        assertTrue(vlc.getBoolean("completed"))

        val atEnd = Intent().putExtra("position", 5_400_000).putExtra("duration", 5_400_000)
        assertFalse(result(Activity.RESULT_CANCELED, atEnd).getBoolean("completed"))
        // 5,389,999 ms is 10,001 ms short of 5,400,000, one past the limit, so not completed.
        assertFalse(result(Activity.RESULT_OK, Intent(atEnd).putExtra("position", 5_389_999)).getBoolean("completed"))
        assertFalse(result(Activity.RESULT_OK, Intent()).getBoolean("completed"))
        // An end_by of "user" overrides a position at the end.
        assertFalse(result(Activity.RESULT_OK, Intent(atEnd).putExtra("end_by", "user")).getBoolean("completed"))
        // An end_by of "playback_completion" counts even with RESULT_CANCELED and no position.
        assertTrue(result(Activity.RESULT_CANCELED, Intent().putExtra("end_by", "playback_completion")).getBoolean("completed"))

        // A refused play keeps the last launched player.
        install("com.mxtech.videoplayer.ad")
        // MX is installed without a player activity, so play is refused.
        assertFalse(bridge.play("mx", STREAM, "Film", 0))
        assertEquals("vlc", JSONObject(bridge.parseResult(Activity.RESULT_OK, null)).getString("player"))
    }

    private companion object {
        /**
         * Matches MainActivity's HOME_URL.
         */
        const val SITE = "https://video.example/"
        const val STREAM = "https://cdn.video.example/film.m3u8"
    }
}
