/*
 * One download event: progress sizes, the finished file, or an error.
 */
package com.jalberel.taipei101.api

import java.io.File

data class DownloadResponse(
    val progressByteSize: Float = 0F,
    val totalByteSize: Float = 0F,
    val file: File? = null,
    val errorMsg: String = ""
)
