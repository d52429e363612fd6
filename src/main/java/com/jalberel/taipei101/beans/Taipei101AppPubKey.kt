/*
 * Gson holder for a public key and its version; absent fields stay null.
 */
package com.jalberel.taipei101.beans

import com.google.gson.annotations.SerializedName

data class Taipei101AppPubKey(

    @SerializedName("pubKeyVer") val pubKeyVer: String? = null,
    @SerializedName("pubKey") val pubKey: String? = null

)
