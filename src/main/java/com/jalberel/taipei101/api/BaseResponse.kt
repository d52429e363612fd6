/*
 * Result of a request: the response, or an error message on failure.
 */
package com.jalberel.taipei101.api

import io.ktor.client.statement.HttpResponse

data class BaseResponse(
    val httpResponse: HttpResponse? = null,
    val errorMsg: String = ""
)
