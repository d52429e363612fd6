/*
 * Exposes a Capacitor plugin named "Gateway" that gives the web layer native services. It checks
 * the device (root, ADB setting, emulator) on request and pushes events when the host starts, and
 * it reports screenshots. It also proxies HTTP calls, hands out an RSA-wrapped AES session key,
 * encrypts and decrypts with AES, downloads, verifies and unpacks a web package that the bridge
 * then serves, and opens an embedded web view. load() sets the package and key paths, the
 * screenshot helper and the root checker, so every method that uses them needs load() to have run
 * first. Most replies and events use the same url/status/data/headers envelope.
 */
package com.jalberel.taipei101

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.activity.result.ActivityResult
import com.framgia.android.emulator.EmulatorDetector
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.gson.Gson
import com.jalberel.taipei101.api.BaseApiRepo
import com.jalberel.taipei101.beans.Taipei101AppPubKey
import com.jalberel.taipei101.beans.Taipei101Config
import com.jalberel.taipei101.utils.AESHelper
import com.jalberel.taipei101.utils.Constants
import com.jalberel.taipei101.utils.FileUtils
import com.jalberel.taipei101.utils.HashHelper
import com.jalberel.taipei101.utils.RSAHelper
import com.jalberel.taipei101.utils.ScreenShotHelper
import com.jalberel.taipei101.utils.SharePreferencesUtil
import com.jalberel.taipei101.utils.ZipManager
import com.scottyab.rootbeer.RootBeer
import io.ktor.client.call.body
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.util.flattenEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File

/**
 * Most results and events are wrapped as url, status, data and headers, with url and headers left
 * empty when there is no real request behind them.
 */
@CapacitorPlugin(name = "Gateway")
class GatewayPlugin: Plugin(), KoinComponent {
    //region Attributes
    private var screenShotHelper: ScreenShotHelper? = null
    /**
     * Set in load(). isRoot and detectRoot read it, and reading it before load() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootBeer: RootBeer
    /**
     * Koin resolves each injected helper lazily, on first access.
     */
    private val fileUtils: FileUtils by inject()
    private val hashHelper: HashHelper by inject()
    private val zipManager: ZipManager by inject()
    private val rsaHelper = RSAHelper()
    /**
     * Both paths stay empty strings until load() fills them, so file paths built from them before
     * then point relative to the working directory.
     */
    private var webPackageRootPath = ""
    private var taipei101AppPubKeyPath = ""
    /**
     * downloadWebPackage writes this cache file and loadWebPackageFromZip reads it, so a new
     * download overwrites the package that was fetched before.
     */
    private val CACHE_WEB_FILE_NAME = "cacheWebFile.zip"
    private val sharePreferencesUtil: SharePreferencesUtil by inject()
    //endregion

    //region Functions
    @PluginMethod
    fun echo(call: PluginCall) {
        // A missing value stays null and is echoed as "Android: null".
        val value = call.getString("value")

        val ret = JSObject()
        ret.put("value", "Android: $value")
        call.resolve(ret)
    }

    /**
     * It is not annotated as a plugin method, so it is not callable from the web layer. It only
     * pushes the overlayDetectedNotify event to listeners.
     */
    fun notifyOverlayDetected() {
        val data = JSObject()
        data.put("url", "")
        data.put("status", 200)
        data.put("data", true)
        data.put("headers", "")
        notifyListeners("overlayDetectedNotify", data)
    }

    override fun load() {
        super.load()
        // Both locations sit under the app's internal files directory, alongside each other.
        webPackageRootPath = "${context.filesDir.path}${File.separator}webPackage"
        taipei101AppPubKeyPath = "${context.filesDir.path}${File.separator}taipeiAppPubKey"
        // The helper is only created here. Listening starts in handleOnStart and stops in
        // handleOnStop.
        screenShotHelper = ScreenShotHelper(context).apply {
            onScreenShotListener = object : ScreenShotHelper.OnScreenShotListener {
                override fun onShot() {
                    val data = JSObject()
                    data.put("url", "")
                    data.put("status", 200)
                    data.put("data", true)
                    data.put("headers", "")
                    notifyListeners("screenShotNotify", data)
                }
            }
        }

        // For root detection
        rootBeer = RootBeer(context)
    }

    /**
     * The integrity checks run again on every start, so listeners can get the same root,
     * developer-mode or emulator event many times in one session.
     */
    override fun handleOnStart() {
        super.handleOnStart()
        detectRoot()
        detectDevelopMode()
        detectEmulator()
        screenShotHelper?.startListen()
    }

    override fun handleOnStop() {
        super.handleOnStop()
        screenShotHelper?.stopListen()
    }

    @PluginMethod
    fun isRoot(call: PluginCall) {
        val data = JSObject()
        data.put("url", "")
        data.put("status", 200)
        data.put("data", rootBeer.isRooted)
        data.put("headers", "")
        call.resolve(data)
    }

    @PluginMethod
    fun isDebug(call: PluginCall) {
        // Only a stored value of 1 counts as enabled. A missing setting falls back to 0 and is
        // reported as false.
        val developEnable = android.provider.Settings.Secure.getInt(
            context.contentResolver,
            android.provider.Settings.Global.ADB_ENABLED,
            0
        ) == 1
        val data = JSObject()
        data.put("url", "")
        data.put("status", 200)
        data.put("data", developEnable)
        data.put("headers", "")
        call.resolve(data)
    }

    @PluginMethod
    fun isEmulator(call: PluginCall) {
        // The answer arrives through the detect callback, so the call is resolved later and not
        // when this method returns. Unlike detectEmulator, this check also looks for the added
        // package name.
        with(EmulatorDetector.with(context)) {
            setCheckTelephony(false)
            addPackageName("com.bluestacks")
            setDebug(true)
            detect { isEmulator ->
                val data = JSObject()
                data.put("url", "")
                data.put("status", 200)
                data.put("data", isEmulator)
                data.put("headers", "")
                call.resolve(data)
            }
        }
    }
    //endregion

    //region Private Functions
    private fun detectEmulator() {
        // Startup variant: no extra package name is added, and only a positive result produces an
        // event. A negative result sends nothing.
        with(EmulatorDetector.with(context)) {
            setCheckTelephony(false)
            setDebug(true)
            detect { isEmulator ->
                if (isEmulator) {
                    val data = JSObject()
                    data.put("url", "")
                    data.put("status", 200)
                    data.put("data", true)
                    data.put("headers", "")
                    notifyListeners("emulatorNotify", data)
                }
            }
        }
    }

    private fun detectDevelopMode() {
        val developEnable = android.provider.Settings.Secure.getInt(
            context.contentResolver,
            android.provider.Settings.Global.ADB_ENABLED,
            0
        ) == 1
        // Mirrors isDebug, but only an enabled setting raises developModeNotify. Nothing is sent
        // otherwise.
        if (developEnable) {
            val data = JSObject()
            data.put("url", "")
            data.put("status", 200)
            data.put("data", true)
            data.put("headers", "")
            notifyListeners("developModeNotify", data)
        }
    }

    private fun detectRoot() {
        // Only a rooted result raises rootNotify.
        if (rootBeer.isRooted) {
            val data = JSObject()
            data.put("url", "")
            data.put("status", 200)
            data.put("data", true)
            data.put("headers", "")
            notifyListeners("rootNotify", data)
        }
    }
    //endregion

    @PluginMethod
    fun generateSessionSecurityKey(call: PluginCall) {
        try {
            // The bundled asset key is always read. A key file in internal storage is optional and
            // only used if it is newer.
            val asset: Taipei101AppPubKey = fileUtils.getTaipei101KeyData(context.assets.open("taipeiPubKey.json"))
            val localFile = File(taipei101AppPubKeyPath + File.separator + "taipeiPubKey.json")
            val local: Taipei101AppPubKey? = if (localFile.exists()) {
                fileUtils.getTaipei101KeyData(localFile.inputStream())
            } else {
                null
            }
            // A version is compared as the integer left after removing dots, so "1.2.3" becomes
            // 123. A missing version counts as 0, and a non-numeric one throws
            // NumberFormatException, which lands in the catch and rejects the call.
            val assetVersion = asset.pubKeyVer?.replace(".", "")?.toInt() ?: 0
            val localVersion = local?.pubKeyVer?.replace(".", "")?.toInt() ?: 0
            val pubKeyVer: String
            // The local key wins only when its number is strictly greater. On a tie, or with no
            // local file, the asset key is used and the local file is deleted.
            val pubKey: String = if (localVersion > assetVersion) {
                // Update key
                pubKeyVer = local?.pubKeyVer ?: ""
                local?.pubKey ?: ""
            } else {
                // Using asset key and delete old loc key
                localFile.delete()
                pubKeyVer = asset.pubKeyVer ?: ""
                asset.pubKey ?: ""
            }

            // The AES session key is Base64-encoded and then encrypted with the chosen RSA public
            // key. The reply also carries the key version, so the receiver can tell which key pair
            // to decrypt with.
            val base64SessionKey = Base64.encodeToString(AESHelper.mKey, Base64.DEFAULT)
            val encryptBase64SessionKey = rsaHelper.getEncryptAesKeyByRSA(base64SessionKey, rsaHelper.getPublicKey(pubKey))
            val data = JSObject()
            val responseObj = JSONObject()
            responseObj.put("pubKeyVer", pubKeyVer)
            responseObj.put("sessionSecurityKey", encryptBase64SessionKey)
            data.put("url", "")
            data.put("status", 200)
            data.put("data", responseObj)
            data.put("headers", "")
            call.resolve(data)
        } catch (e: Exception) {
            call.reject(e.localizedMessage)
        }
    }

    //region API
    @PluginMethod
    fun request(call: PluginCall) {
        val apiUrl = call.getString("url")
        val headers = call.getObject("headers")
        val requestBody = call.getObject("body") ?: JSObject("{}")
        val method = call.getString("method")
        // Only these exact upper-case names map to an HttpMethod. Lower-case names or a null
        // method become null, and the coroutine then rejects the call.
        val httpMethod = when (method) {
            "OPTIONS", "GET", "PUT", "HEAD", "POST", "PATCH", "QUERY", "TRACE", "DELETE" ->
                method?.let { HttpMethod.parse(it) }
            else -> null
        }

        // Each call starts its own MainScope on the IO dispatcher, so the call is settled from a
        // background thread.
        MainScope().launch(Dispatchers.IO) {
            // Simple check
            if (apiUrl.isNullOrEmpty() || httpMethod == null) {
                return@launch call.reject("error:url or method is empty")
            }

            // Do api request
            val apiResponse = BaseApiRepo().request(
                url = apiUrl,
                httpMethod = httpMethod,
                requestBody = requestBody,
                header = headers ?: JSObject()
            )
            // An empty errorMsg with no httpResponse still resolves, with status 0, empty data and
            // no headers.
            if (apiResponse.errorMsg.isNotEmpty()) {
                return@launch call.reject(apiResponse.errorMsg)
            }
            try {
                var statusCode = 0
                var responseHeaders: Headers? = null
                var data = JSObject()
                apiResponse.httpResponse?.let {
                    // The response body must parse as a JSON object. An array or non-JSON body
                    // throws here and the call is rejected.
                    data = JSObject(it.body())
                    statusCode = it.status.value
                    responseHeaders = it.headers
                }

                val headerMap = mutableMapOf<String, String>()
                // flattenEntries yields one pair per header value, so for a header repeated with
                // several values only the last one is kept in the map.
                responseHeaders?.flattenEntries()?.forEach {
                    headerMap[it.first] = it.second
                }
                val obj: JSONObject = JSONObject(headerMap)
                val result = JSObject()
                result.put("url", apiUrl)
                result.put("status", statusCode)
                result.put("data", data)
                result.put("headers", obj)
                return@launch call.resolve(result)
            } catch (exception: Exception) {
                call.reject(exception.localizedMessage)
            }
        }
    }
    //endregion

    @PluginMethod
    fun exitApp(call: PluginCall) {
        (context as Activity).finishAndRemoveTask()
    }

    //region Session Timeout
    @PluginMethod
    fun setSessionTimeout(call: PluginCall) {
        // seconds
        val seconds = call.getInt("seconds")
        // A null, zero or negative value leaves the timeout unchanged but still resolves. For
        // example, 30 seconds sets the shared Constants.connectTimeout to 30000 ms, which affects
        // later requests.
        if (seconds != null) {
            if (seconds > 0) {
                Constants.connectTimeout = seconds * 1000L
            }
        }
        call.resolve()
    }
    //endregion

    //region Web Package
    @PluginMethod
    fun getWebVersion(call: PluginCall) {
        try {
            // The config is read from the same public folder that setServerPath and
            // loadWebPackageFromZip hand to the bridge.
            val filePath = "$webPackageRootPath/public/taipei101.config.json"
            val jsonFile = File(filePath)
            // A missing config file rejects with "version not found". A config without webVer
            // resolves with an empty string.
            if (jsonFile.exists()) {
                val jsonString = jsonFile.bufferedReader().use { it.readText() }
                val gson = Gson()
                val config = gson.fromJson(jsonString, Taipei101Config::class.java)
                val webVer: String = config.webVer ?: ""
                val data = JSObject()
                data.put("url", "")
                data.put("status", 200)
                data.put("data", webVer)
                data.put("headers", "")
                return call.resolve(data)
            }
            call.reject("version not found")
        } catch (e: Exception) {
            return call.reject(e.localizedMessage)
        }
    }
    @PluginMethod
    fun downloadWebPackage(call: PluginCall) {
        val fileUri = call.getString("url") ?: ""
        if (fileUri.isEmpty()) return call.reject("download url is empty")
        // The download Flow is collected in this coroutine's scope. Each emission is exactly one
        // of three cases: error (reject), finished file (resolve) or progress (event).
        MainScope().launch(Dispatchers.IO) {
            // Start API request
            BaseApiRepo().downloadFile(
                downloadUrl = fileUri,
                filePath = context.cacheDir.path + "/" + CACHE_WEB_FILE_NAME
            ).onEach { response ->
                if (response.errorMsg.isNotEmpty()) {
                    call.reject(response.errorMsg)
                } else if (response.file != null) {
                    val data = JSObject()
                    data.put("url", "")
                    data.put("status", 200)
                    data.put("data", true)
                    data.put("headers", "")
                    call.resolve(data)
                } else {
                    // Progress is a fraction, not a percentage: 512 of 2048 bytes gives 0.25.
                    val progress = response.progressByteSize.toFloat() / response.totalByteSize.toFloat()
                    val data = JSObject()
                    data.put("url", "")
                    data.put("status", 200)
                    data.put("data", progress)
                    data.put("headers", "")
                    notifyListeners("downloadProgressNotify", data)
                }
            }.launchIn(this)
        }
    }

    @PluginMethod
    fun loadWebPackageFromZip(call: PluginCall) {
        // A missing hash or password turns into the text "null" through toString() before use.
        val hash = call.getString("hash")
        val pw = call.getString("pw")
        // Checking hash
        val cacheWebFile = File(context.cacheDir.path + "/" + CACHE_WEB_FILE_NAME)
        // The zip is unpacked only after its hash matches, and the checksum is taken from the
        // cached download file.
        if (hashHelper.compareFileWithHash(file = cacheWebFile, hashString = hash.toString())) {
            try {
                zipManager.unZip(
                    zipFile = cacheWebFile,
                    password = pw.toString(),
                    unzipPath = webPackageRootPath,
                    wipeCachePath = context.cacheDir.path
                )
                // After unzipping, the bridge serves the web app from the package's public folder.
                bridge.setServerBasePath("$webPackageRootPath${File.separator}public")
            } catch (e: Exception) {
                call.reject(e.localizedMessage)
            }
        } else {
            call.reject("checksum not match")
        }
    }

    @PluginMethod
    fun deleteWebPackage(call: PluginCall) {
        try {
            // The whole package tree is removed. The call resolves even when no package existed.
            val rootDirectory = File(webPackageRootPath)
            if (rootDirectory.exists()) {
                rootDirectory.deleteRecursively()
            }
            val data = JSObject()
            data.put("url", "")
            data.put("status", 200)
            data.put("data", "")
            data.put("headers", "")
            call.resolve(data)
        } catch (e: Exception) {
            call.reject(e.localizedMessage)
        }
    }

    @PluginMethod
    fun aesEncrypt(call: PluginCall) {
        // A missing plaintext is treated as an empty string, and the text is turned into bytes as
        // UTF-8.
        val data = call.getString("plaintext") ?: ""
        try {
            val encryptData = AESHelper.encrypt(data.toByteArray())
            // The standard java.util encoder emits a single line. The session key path above uses
            // android.util.Base64.DEFAULT, which inserts line breaks.
            val encryptString = java.util.Base64.getEncoder().encodeToString(encryptData)
            val result = JSObject()
            result.put("url", "")
            result.put("status", 200)
            result.put("data", encryptString)
            result.put("headers", "")
            call.resolve(result)
        } catch (e: Exception) {
            call.reject(e.localizedMessage)
        }
    }

    @PluginMethod
    fun aesDecrypt(call: PluginCall) {
        val cipherText = call.getString("ciphertext") ?: ""
        try {
            val decryptData = AESHelper.decrypt(cipherText)
            val result = JSObject()
            result.put("url", "")
            result.put("status", 200)
            // String(ByteArray) decodes the bytes as UTF-8, while ByteArray.toString() would give
            // the array's type and hash text.
            result.put("data", String(decryptData)) // toString() will be unexpected
            result.put("headers", "")
            call.resolve(result)
        } catch (e: Exception) {
            call.reject(e.localizedMessage)
        }
    }
    //endregion

    //region Open Link in WebView
    @PluginMethod
    fun openBrowser(call: PluginCall) {
        // Both browser methods start EmbeddedWebViewActivity and route its result to webViewResult
        // by name, with the pending call kept for that callback.
        val url = call.getString("url")
        val title = call.getString("title")
        startActivityForResult(
            call,
            Intent(context, EmbeddedWebViewActivity::class.java)
                .putExtra(
                    "url",
                    url
                ).putExtra("title", title),
            "webViewResult"
        )
    }

    @PluginMethod
    fun openBrowserWithHtml(call: PluginCall) {
        val htmlString = call.getString("htmlString")
        val title = call.getString("title")
        startActivityForResult(
            call,
            Intent(context, EmbeddedWebViewActivity::class.java)
                .putExtra(
                    "htmlString",
                    htmlString
                ).putExtra("title", title),
            "webViewResult"
        )
    }

    /**
     * RESULT_CANCELED rejects with the activity's "msg" extra, or an empty message. RESULT_OK
     * resolves with "resultString". Any other result code leaves the call unsettled.
     */
    @ActivityCallback
    fun webViewResult(call: PluginCall, activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_CANCELED) {
            val cancelMsg = activityResult.data?.getStringExtra("msg") ?: ""
            call.reject(cancelMsg)
        }
        if (activityResult.resultCode == Activity.RESULT_OK) {
            val result = activityResult.data!!.getStringExtra("resultString")
            val data = JSObject()
            data.put("url", "")
            data.put("status", 200)
            data.put("data", result)
            data.put("headers", "")
            call.resolve(data)
        }
    }
    //endregion

    @PluginMethod
    fun setServerPath(call: PluginCall) {
        // This is the same public folder that loadWebPackageFromZip sets after unpacking, so it
        // re-points the bridge to a package that is already installed.
        val packagePath = "$webPackageRootPath/public"
        val packagePathFile = File(packagePath)
        if (packagePathFile.exists()) {
            bridge.setServerBasePath(packagePath)
        } else {
            call.reject("packet not exist")
        }
    }

    @PluginMethod
    fun storeOverlayStatus(call: PluginCall) {
        // The flag is cleared before the parameter check, so it is reset even when the call is
        // then rejected.
        MyApplication.setOverlayModalShownOnWeb(false)
        val overlayStatus = call.getString("overlayStatus")
        if(overlayStatus.isNullOrEmpty()){
            return call.reject("no parameter")
        }
        try {
            // NEVER_SHOWN_WHEN_OVERLAY is saved in shared preferences and persists across runs.
            // SHOWN_NEXT_RUN_WHEN_OVERLAY only sets an in-memory application flag. Any other value
            // still resolves without changing either.
            if (overlayStatus == Constants.NEVER_SHOWN_WHEN_OVERLAY) {
                sharePreferencesUtil.saveOverlayStatus(true)
            } else if (overlayStatus == Constants.SHOWN_NEXT_RUN_WHEN_OVERLAY) {
                MyApplication.setShownNextRunWhenOverlay(true)
            }
            val data = JSObject()
            data.put("url", "")
            data.put("status", 200)
            data.put("data", "")
            data.put("headers", "")
            return call.resolve(data)
        } catch (e: Exception) {
            call.reject(e.localizedMessage)
        }
    }
}
