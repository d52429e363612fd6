/*
 * Sends JSON HTTP requests built from Capacitor JSObjects, and downloads a file to disk while
 * reporting progress. Each call makes its own client through KtorClient. Failures come back as an
 * error string in the result object and are not thrown. A download emits progress items, then
 * either one item holding the written file or one error item.
 */
package com.jalberel.taipei101.api

import com.getcapacitor.JSObject
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.File
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

class BaseApiRepo {

    suspend fun request(
        url: String,
        httpMethod: HttpMethod,
        requestBody: JSObject,
        header: JSObject
    ): BaseResponse {
        try {
            val client = KtorClient().getClient()

            return client.request {
                url(url)
                contentType(ContentType.Application.Json)
                method = httpMethod
                // GET and HEAD carry no body; every other method gets one, with an empty JSObject
                // sent as "{}".
                if (method != HttpMethod.Get && method != HttpMethod.Head) {
                    if (requestBody.length() == 0) {
                        setBody("{}")
                    } else {
                        setBody(requestBody.toString())
                    }
                }
                // Each header value is read as a string, so an empty JSObject adds no headers.
                if (header.keys().hasNext()) {
                    header.keys().forEach {
                        header(it, header.getString(it))
                    }
                }
            }.let {
                BaseResponse(httpResponse = it)
            }
        } catch (ex: SSLPeerUnverifiedException) {
            return BaseResponse(
                errorMsg = "error:Certificate pinning failure!"
            )
        } catch (e: Exception) {
            // Any other exception yields a null response and an "error:"-prefixed message.
            return BaseResponse(
                errorMsg = "error:$e"
            )
        }
    }

    fun downloadFile(
        downloadUrl: String,
        filePath: String
    ): Flow<DownloadResponse> = channelFlow {
        try {
            val file = File(filePath)

            // An existing file is deleted first so the download replaces it.
            if (file.exists()) {
                file.delete()
            }

            val client = KtorClient().getClient()

            client.get {
                url(downloadUrl)
                headers {
                    append(HttpHeaders.Accept, "application/zip")
                }
                // Each received chunk sends one progress item with both byte counts as floats.
                onDownload { bytesSentTotal, contentLength ->
                    send(
                        DownloadResponse(
                            progressByteSize = bytesSentTotal.toFloat(),
                            totalByteSize = contentLength.toFloat()
                        )
                    )
                }
            }.let {
                // The whole body is held in memory and then written in a single call.
                val bytes: ByteArray = it.body()

                file.writeBytes(bytes)

                send(DownloadResponse(file = file))
            }
        } catch (e: Exception) {
            // Any error, including a failed write, emits one item with the exception's message, or
            // an empty string if it has none.
            send(
                DownloadResponse(
                    errorMsg = e.localizedMessage ?: ""
                )
            )
        }
    }
}
