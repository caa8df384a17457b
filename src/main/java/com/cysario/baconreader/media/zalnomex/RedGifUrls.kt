/*
 * Gson maps the "urls" object of the API response here, with one string for each rendition: gif,
 * hd, sd, poster, thumbnail and vthumbnail.
 */
package com.cysario.baconreader.media.zalnomex

import com.google.gson.annotations.SerializedName

data class RedGifUrls(
    @SerializedName("gif")
    val gif: String,
    @SerializedName("hd")
    val hd: String,
    @SerializedName("poster")
    val poster: String,
    @SerializedName("sd")
    val sd: String,
    @SerializedName("thumbnail")
    val thumbnail: String,
    @SerializedName("vthumbnail")
    val vthumbnail: String
)
