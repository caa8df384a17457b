/*
 * Holds one item's id, name, and its mobile, MP4 and WebM URLs.
 */
package com.cysario.baconreader.media.zalnomex

data class GfyItem(var gfyId: String, var gfyName: String, var mobileUrl: String, var mp4Url: String, var webmUrl: String)
