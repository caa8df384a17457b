@file:JvmName("RedgifHandlerKt")

package com.cysario.baconreader.media.zalnomex

import android.net.Uri

// Last path segment of the url without its file extension
internal fun getGfyName(url: String): String? {
    // Null when the url has no path; "a.b.mp4" gives "a.b".
    val gfyName = Uri.parse(url).lastPathSegment
    return gfyName?.let {
        if (it.contains("."))
            it.substring(0, it.lastIndexOf("."))
        else it
    }
}
