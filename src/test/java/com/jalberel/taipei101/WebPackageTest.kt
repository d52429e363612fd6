/*
 * Covers a web package's life: download into the cache, checksum and unzip into
 * files/webPackage/public, serve from there, then delete. The zip is built in the test with
 * AES-encrypted entries under a fixed password. Its SHA-256 in lowercase hex is the hash the
 * install must match. After install the cache must be empty and serverBasePath must point at the
 * unpacked folder. After delete, the version and server path calls reject.
 */
package com.jalberel.taipei101

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class WebPackageTest : AppTest() {
    private val packagePath get() = File(activity.filesDir, "webPackage/public").path
    /**
     * The file the download is expected to leave in the cache.
     */
    private val cachedZip get() = File(activity.cacheDir, "cacheWebFile.zip")

    /** A password-protected web package: public/ with its config and a page. */
    private fun webPackageZip(): ByteArray {
        val public = File(activity.getDir("build", 0), "public").apply { mkdirs() }
        File(public, "taipei101.config.json").writeText("""{"webVer":"2.0.1"}""")
        // Seeded random bytes: the same 20,000 bytes each run, enough for several throttled
        // chunks.
        File(public, "index.html").writeBytes(Random(101).nextBytes(20_000))
        val zip = File(activity.getDir("build", 0), "web.zip")
        val parameters = ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.AES
        }
        // addFolder keeps the folder's own name, so entries sit under public/ and unpack to
        // webPackage/public.
        ZipFile(zip, "pw101".toCharArray()).use { it.addFolder(public, parameters) }
        return zip.readBytes()
    }

    @Test
    fun downloadInstallServeAndDelete() {
        val zip = webPackageZip()
        val server = httpsServer()
        // 4096 bytes per 10 ms splits the roughly 20 KB body into about five chunks, so progress
        // can be reported before the download ends.
        server.enqueue(MockResponse().setBody(Buffer().write(zip)).throttleBody(4096, 10, TimeUnit.MILLISECONDS))
        val progress = listen("downloadProgressNotify")
        val download = post("downloadWebPackage", """{"url":"${server.url("/web.zip")}"}""")
        val fraction = await(progress)!!.getJSONObject("data").getDouble("data")
        // The progress value is a fraction in (0, 1].
        assertTrue(fraction > 0 && fraction <= 1)
        assertTrue(await(download)!!.getJSONObject("data").getBoolean("data"))
        assertArrayEquals(zip, cachedZip.readBytes())
        server.shutdown()

        // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a".
        val hash = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
        post("loadWebPackageFromZip", """{"hash":"$hash","pw":"pw101"}""")
        // The load was posted, not awaited, so the test waits on the bridge's path instead.
        assertTrue(runUntil { activity.bridge.serverBasePath == packagePath })
        assertEquals(0, activity.cacheDir.list()!!.size)
        assertEquals("2.0.1", call("getWebVersion").getJSONObject("data").getString("data"))

        // Points the bridge back at the bundled assets, so setServerPath must move it to the
        // package again.
        activity.bridge.setServerAssetPath("public")
        post("setServerPath")
        assertTrue(runUntil { activity.bridge.serverBasePath == packagePath })

        assertTrue(call("deleteWebPackage").getBoolean("success"))
        assertFalse(File(activity.filesDir, "webPackage").exists())
        assertEquals("version not found", errorOf(call("getWebVersion")))
        assertEquals("packet not exist", errorOf(call("setServerPath")))
    }

    @Test
    fun badDownloadOrChecksumIsRejected() {
        assertEquals("download url is empty", errorOf(call("downloadWebPackage", """{"url":""}""")))
        cachedZip.writeBytes(webPackageZip())
        // A hash of 00 cannot match, and nothing may be unpacked.
        assertEquals("checksum not match", errorOf(call("loadWebPackageFromZip", """{"hash":"00","pw":"pw101"}""")))
        assertFalse(File(activity.filesDir, "webPackage").exists())
    }
}
