/*
 * Gson binds a redgifs token response (access token, expiry, scope and type) to Kotlin properties
 * through snake_case JSON names.
 */
package com.cysario.baconreader.media.zalnomex

import com.google.gson.annotations.SerializedName

data class RedgifsTokenResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_in")
    val expiresIn: Long,
    @SerializedName("scope")
    val scope: String,
    @SerializedName("token_type")
    val tokenType: String
)
