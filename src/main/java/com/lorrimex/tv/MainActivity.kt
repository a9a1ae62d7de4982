/*
 * Loads the home page in a JavaScript-enabled WebView and exposes a PlayerBridge to it under
 * PlayerBridge.NAME, keeping the bridge's currentUrl in step with each page start. Players the
 * bridge launches come back through onActivityResult, which passes the bridge's parsed result to
 * the page.
 */
package com.lorrimex.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows the site in a WebView with [PlayerBridge] joined to it, and hands the player's end state back. */
class MainActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var bridge: PlayerBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The callback uses PLAYER_REQUEST so the player's result returns to onActivityResult
        // below.
        bridge = PlayerBridge(this) { startActivityForResult(it, PLAYER_REQUEST) }
        webView.addJavascriptInterface(bridge, PlayerBridge.NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The bridge checks this URL's host on every call.
                bridge.currentUrl = url
            }
        }
        setContentView(webView)
        webView.loadUrl(HOME_URL)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PLAYER_REQUEST) return super.onActivityResult(requestCode, resultCode, data)
        // The guard skips the call when the page defines no onPlayerResult; parseResult's text is
        // spliced in as the argument.
        webView.evaluateJavascript("window.onPlayerResult && onPlayerResult(" + bridge.parseResult(resultCode, data) + ")", null)
    }

    companion object {
        private const val PLAYER_REQUEST = 1
        private const val HOME_URL = "https://video.example/"
    }
}
