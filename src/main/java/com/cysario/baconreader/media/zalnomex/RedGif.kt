package com.cysario.baconreader.media.zalnomex

import com.google.gson.annotations.SerializedName

/**
 * API response data object
 */
data class RedGif(
    @SerializedName("urls")
    val urls: RedGifUrls
)
