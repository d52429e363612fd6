/*
 * Follows the page's openBrowser and openBrowserWithHtml calls from both ends. On one side the
 * plugin starts an intent for a result, and the test feeds it results with receiveResult, so no
 * browser runs there. On the other side EmbeddedWebViewActivity is built from that same intent,
 * and its result code and intent are read directly. The two halves meet only in the intent's
 * extras.
 */
package com.jalberel.taipei101

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BrowserTest : AppTest() {
    /** Posts the page's call and gives its callback id with the intent the plugin started for a result. */
    private fun start(method: String, options: String): Pair<String, Intent> {
        val callbackId = post(method, options)
        var started: Intent? = null
        // Runs the looper until the plugin asks to start an activity, and the also keeps that
        // intent for the return.
        assertTrue(runUntil { shadowOf(activity).nextStartedActivityForResult?.intent?.also { started = it } != null })
        return callbackId to started!!
    }

    private fun openBrowser() = start("openBrowser", """{"url":"https://page.test/","title":"Taipei 101"}""")

    private fun browser(intent: Intent): Pair<EmbeddedWebViewActivity, WebView> {
        val browser = Robolectric.buildActivity(EmbeddedWebViewActivity::class.java, intent).setup().get()
        // The browser's only content is the WebView it passed to setContentView, so it is child 0
        // of the content frame.
        return browser to browser.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    @Test
    fun openBrowserAnswersWithTheBrowsersResult() {
        val (callbackId, intent) = openBrowser()
        assertEquals(EmbeddedWebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("https://page.test/", intent.getStringExtra("url"))
        assertEquals("Taipei 101", intent.getStringExtra("title"))
        // RESULT_OK with resultString resolves the call with that string under data.data;
        // RESULT_CANCELED rejects it with the msg extra as its message.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("resultString", "agreed"))
        assertEquals("agreed", await(callbackId)!!.getJSONObject("data").getString("data"))

        // A second call covers the cancelled path with a fresh callback id.
        val (againId, again) = openBrowser()
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, Intent().putExtra("msg", "cancelled"))
        assertEquals("cancelled", errorOf(await(againId)!!))
    }

    @Test
    fun browserLoadsUrlAndReturnsThePagesResult() {
        val (browser, webView) = browser(openBrowser().second)
        assertEquals("Taipei 101", browser.title)
        assertEquals("https://page.test/", shadowOf(webView).lastLoadedUrl)
        (shadowOf(webView).getJavascriptInterface("EmbeddedWebView") as EmbeddedWebViewActivity).returnResult("agreed")
        assertTrue(browser.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(browser).resultCode)
        assertEquals("agreed", shadowOf(browser).resultIntent.getStringExtra("resultString"))
    }

    @Test
    fun browserShowsHtmlAndCancelsOnBack() {
        val (browser, webView) = browser(start("openBrowserWithHtml", """{"htmlString":"<p>Hi</p>","title":"Notice"}""").second)
        assertEquals("Notice", browser.title)
        assertEquals("<p>Hi</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        // Back goes through the dispatcher, so the activity's registered callback sets the
        // cancelled result.
        browser.onBackPressedDispatcher.onBackPressed()
        assertTrue(browser.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).resultCode)
        assertEquals("cancelled", shadowOf(browser).resultIntent.getStringExtra("msg"))
    }
}
