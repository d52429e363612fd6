package com.jalberel.taipei101

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import keystore.AndroidKeyStoreStandIn
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.security.KeyStore
import java.security.Security

/**
 * Starts the app as Android does and talks to it as its web page does: through Capacitor's
 * androidBridge, reading the answers the bridge hands back to the page.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.bridge.webView
    private val answers = mutableListOf<JSONObject>()
    private var lastCallbackId = 0

    @Before
    fun startApp() {
        // The app's keystore calls need a provider named AndroidKeyStore, so it is added before
        // setup starts the app.
        Security.addProvider(AndroidKeyStoreStandIn())
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.0.0"
        })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Marks the WebView's last script as read, so runUntil picks up only scripts evaluated
        // after this one.
        webView.evaluateJavascript(READ, null)
    }

    @After
    fun stopApp() {
        // Koin is global, and starting it twice throws, so it is stopped to let the next test's
        // app start it again.
        stopKoin()
        // The overlay flags live as long as the app's process; each test is a new run.
        MyApplication.setOverlayModalShownOnWeb(false)
        MyApplication.setShownNextRunWhenOverlay(false)
    }

    /** Posts the page's call of Gateway.method and gives its callback id. */
    fun post(method: String, options: String = "{}"): String {
        // Ids count up within each test, so the answers to different calls can be told apart.
        val callbackId = "${++lastCallbackId}"
        val message = """{"type":"message","callbackId":"$callbackId","pluginId":"Gateway",""" +
            """"methodName":"$method","options":$options}"""
        (shadowOf(webView).getJavascriptInterface("androidBridge") as com.getcapacitor.MessageHandler)
            .postMessage(message)
        return callbackId
    }

    /** Calls Gateway.method and waits for its answer. */
    fun call(method: String, options: String = "{}") = await(post(method, options))!!

    /** Listens for an event the way the page does, giving the id its events come back under. */
    fun listen(eventName: String) = post("addListener", """{"eventName":"$eventName"}""")

    /** The next answer under callbackId, or null when none comes within timeoutMillis. */
    fun await(callbackId: String, timeoutMillis: Long = 10_000): JSONObject? {
        var answer: JSONObject? = null
        runUntil(timeoutMillis) {
            answer = answers.firstOrNull { it.getString("callbackId") == callbackId }
            // The answer is removed so that a later await under the same id, as with repeated
            // events, gets the next one.
            answer?.let { answers.remove(it) } != null
        }
        return answer
    }

    /** The message of a rejected answer. */
    fun errorOf(answer: JSONObject): String {
        assertFalse(answer.getBoolean("success"))
        return answer.getJSONObject("error").getString("message")
    }

    /** Runs the main looper, keeping what reaches the page, until done or timeoutMillis pass. */
    fun runUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            // Runs one task at a time so each script the app evaluates is seen before the next one
            // replaces it.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            // Each script that is read is replaced by READ, so the same answer is never read
            // twice.
            if (js != READ) {
                // Only Capacitor's fromNative calls are answers; the JSON between the prefix and
                // the closing bracket is the message.
                if (js.startsWith(FROM_NATIVE)) answers.add(JSONObject(js.removePrefix(FROM_NATIVE).removeSuffix(")")))
                webView.evaluateJavascript(READ, null)
            }
        }
        return true
    }

    companion object {
        /** The JVM's trust store holds only this certificate, so the app's HTTPS reaches the test server. */
        private val localhost by lazy {
            HeldCertificate.Builder().addSubjectAlternativeName("localhost").build().also {
                // load(null) creates an empty store.
                val trustStore = KeyStore.getInstance("PKCS12").apply { load(null) }
                trustStore.setCertificateEntry("localhost", it.certificate)
                val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
                file.outputStream().use { out -> trustStore.store(out, "test".toCharArray()) }
                // These must be set before the JVM's default SSL context is first built, because
                // it reads them only once.
                System.setProperty("javax.net.ssl.trustStore", file.path)
                System.setProperty("javax.net.ssl.trustStorePassword", "test")
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            }
        }

        /** An HTTPS server on this machine's loopback. */
        fun httpsServer() = MockWebServer().apply {
            // false: no proxy tunnel is put in front of the server.
            useHttps(HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false)
        }

        private const val READ = "// read"
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
    }
}
