/*
 * Gson holder for a web version string, null when the JSON omits it.
 */
package com.jalberel.taipei101.beans

import com.google.gson.annotations.SerializedName

data class Taipei101Config(

    @SerializedName("webVer") val webVer: String? = null

)
