/*
 * Builds a Ktor client on OkHttp that pins hosts under taipei-101.com.tw to the public key of a
 * bundled certificate, applies one timeout, and reads and writes JSON. Each getClient call rereads
 * the resource and builds a new client.
 */
package com.jalberel.taipei101.api

import android.util.Base64
import com.jalberel.taipei101.MyApplication
import com.jalberel.taipei101.R
import com.jalberel.taipei101.utils.Constants
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.URLProtocol
import io.ktor.http.contentType
import io.ktor.http.headers
import io.ktor.serialization.kotlinx.json.json
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import okhttp3.CertificatePinner

class KtorClient {
    fun getClient() = HttpClient(OkHttp) {
        engine {
            config {
                // pin the host to the public key of the bundled client certificate
                val factory = CertificateFactory.getInstance("X.509")
                val inputStream = MyApplication.mContext.resources.openRawResource(R.raw.client)
                // use closes the stream even if parsing the certificate fails.
                val publicKey = inputStream.use { factory.generateCertificate(it).publicKey }
                // The pin is the Base64 of the SHA-256 of the encoded public key, the form OkHttp
                // reads after sha256/.
                val publicKeyString = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(publicKey.encoded),
                    Base64.DEFAULT
                )
                // OkHttp's leading wildcard covers exactly one subdomain label, not the bare
                // domain.
                val certificatePinner =
                    CertificatePinner.Builder().add("*.taipei-101.com.tw", "sha256/$publicKeyString")
                        .build()
                certificatePinner(certificatePinner)

            }
        }
        // One value serves the connect, socket and whole-request limits, in milliseconds.
        install(HttpTimeout) {
            connectTimeoutMillis = Constants.connectTimeout
            socketTimeoutMillis = Constants.connectTimeout
            requestTimeoutMillis = Constants.connectTimeout
        }
        install(ContentNegotiation) {
            json(Json {
                // Unknown response fields are skipped, and properties left at their defaults are
                // still encoded.
                ignoreUnknownKeys = true
                encodeDefaults = true
                serializersModule = SerializersModule {
                }
            })
            // Sets HTTPS as the default protocol for requests.
            defaultRequest {
                headers {
                    contentType(ContentType.Application.Json)
                }
                url {
                    protocol = URLProtocol.HTTPS
                }
            }
        }
    }

}
