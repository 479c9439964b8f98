/*
 * Opens a full-screen page that shows one agreement document in a WebView with JavaScript and DOM
 * storage on and file access off. The "type" extra of the launching intent picks the page.
 */
package com.galrelin.app

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class AgreementActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 沉浸
        window.statusBarColor = Color.TRANSPARENT
        // These flags let the layout extend under the transparent status bar and ask for dark
        // status bar icons.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        val webView = WebView(this)
        setContentView(webView)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = false

        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()

        val type = intent.getStringExtra("type")

        // Only "user", "privacy" and "vip" map to a page. Any other value, or a missing extra,
        // gives an empty string, so nothing loads and the WebView stays blank.
        val url = when (type) {
            "user" -> "http://agreement.example/user.html"
            "privacy" -> "http://agreement.example/privacy.html"
            "vip" -> "http://agreement.example/vip.html"
            else -> ""
        }

        if (url.isNotEmpty()) {
            webView.loadUrl(url)
        }
    }
}
