/*
 * Runs one web page for a caller that started it for a result, and turns the page's answer into
 * that result. onCreate builds a JavaScript-enabled WebView and registers the activity itself as
 * the page's EmbeddedWebView object. It loads the url extra, or the htmlString extra when url is
 * absent. Back ends it with RESULT_CANCELED and msg, returnResult with RESULT_OK and resultString,
 * and both finish the activity.
 */
package com.jalberel.taipei101

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the "url" extra, or the "htmlString" extra, under the "title" extra. The page ends it with
 * window.EmbeddedWebView.returnResult(resultString); back cancels it.
 */
class EmbeddedWebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(this, "EmbeddedWebView")
        val url = intent.getStringExtra("url")
        if (url != null) {
            webView.loadUrl(url)
        } else {
            webView.loadDataWithBaseURL(null, intent.getStringExtra("htmlString") ?: "", "text/html", "UTF-8", null)
        }
        setContentView(webView)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                setResult(RESULT_CANCELED, Intent().putExtra("msg", "cancelled"))
                finish()
            }
        })
    }

    /**
     * The page's JavaScript reaches this through the EmbeddedWebView object, and WebView calls it
     * on its own background thread, not the main thread.
     */
    @JavascriptInterface
    fun returnResult(resultString: String) {
        setResult(RESULT_OK, Intent().putExtra("resultString", resultString))
        finish()
    }
}
