/*
 * Checks the Gateway request call against a local HTTPS server. Each test queues a canned reply,
 * sends the page's call through the bridge, then reads both the answer the page gets and the
 * request the server took. Answers nest the HTTP result under data, with url, status, headers and
 * the parsed body again under data. The timeout test changes Constants.connectTimeout, a value
 * shared by every test, and restores it in finally.
 */
package com.jalberel.taipei101

import com.jalberel.taipei101.utils.Constants
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class ApiTest : AppTest() {
    private val server = httpsServer()
    private val url get() = server.url("/api").toString()

    @After
    fun stopServer() {
        server.shutdown()
    }

    /**
     * Sends fixed headers and a JSON body with every method, so getSendsNoBody shows that GET
     * drops the body.
     */
    private fun request(method: String, url: String = this.url) =
        call("request", """{"url":"$url","method":"$method","headers":{"X-Token":"abc"},"body":{"name":"101"}}""")

    @Test
    fun postSendsHeadersAndBodyAndAnswersTheReply() {
        server.enqueue(MockResponse().setResponseCode(201).addHeader("X-Reply", "yes").setBody("""{"ok":true}"""))
        val answer = request("POST").getJSONObject("data")
        assertEquals(url, answer.getString("url"))
        assertEquals(201, answer.getInt("status"))
        assertTrue(answer.getJSONObject("data").getBoolean("ok"))
        // Header names are compared lowercased, so the check does not depend on the case the
        // answer keeps.
        assertTrue(answer.getJSONObject("headers").toString().lowercase().contains(""""x-reply":"yes""""))
        val received = server.takeRequest()
        assertEquals("POST", received.method)
        assertEquals("abc", received.getHeader("X-Token"))
        assertEquals("101", JSONObject(received.body.readUtf8()).getString("name"))
    }

    @Test
    fun getSendsNoBody() {
        server.enqueue(MockResponse().setBody("""{"floors":101}"""))
        assertEquals(101, request("GET").getJSONObject("data").getJSONObject("data").getInt("floors"))
        val received = server.takeRequest()
        assertEquals("GET", received.method)
        assertEquals(0L, received.bodySize)
    }

    @Test
    fun requestWithoutHeadersIsSent() {
        server.enqueue(MockResponse().setBody("{}"))
        assertEquals(200, call("request", """{"url":"$url","method":"GET"}""").getJSONObject("data").getInt("status"))
    }

    @Test
    fun emptyUrlOrUnknownMethodIsRejected() {
        // An empty url and an unknown method are rejected with the same message.
        assertEquals("error:url or method is empty", errorOf(request("POST", "")))
        assertEquals("error:url or method is empty", errorOf(request("FETCH")))
    }

    @Test
    fun sessionTimeoutShortensLaterRequests() {
        val defaultTimeout = Constants.connectTimeout
        try {
            // Zero seconds is expected to leave the default timeout unchanged.
            call("setSessionTimeout", """{"seconds":0}""")
            assertEquals(defaultTimeout, Constants.connectTimeout)
            call("setSessionTimeout", """{"seconds":1}""")
            server.enqueue(MockResponse().setBody("{}").setHeadersDelay(3, TimeUnit.SECONDS))
            val started = System.currentTimeMillis()
            // With a 1-second timeout, a reply held back 3 seconds must fail, and well before the
            // delay ends (under 2900 ms).
            assertTrue(errorOf(request("GET")).startsWith("error:"))
            assertTrue(System.currentTimeMillis() - started < 2900)
        } finally {
            Constants.connectTimeout = defaultTimeout
        }
    }
}
