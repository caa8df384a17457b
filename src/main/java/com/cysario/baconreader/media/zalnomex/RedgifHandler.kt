/*
 * Recognizes redgifs links, rewrites them into .gif urls on the delivery-network domain, and
 * resolves a link to its hd url in the background. resolveAsync takes the name from the url's last
 * path segment and gets a call from RedGifsManager on the IO dispatcher. It then reports
 * onComplete or onCancel to the listener. A non-successful response clears the stored expiry time
 * and restarts token refresh before cancelling.
 */
package com.cysario.baconreader.media.zalnomex

import android.text.TextUtils
import com.cysario.baconreader.Preferences
import com.cysario.baconreader.analytics.FlurryHelper
import com.cysario.baconreader.connectivity.Tasks
import com.cysario.baconreader.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

object RedgifHandler {
    // ZalnoMex handling
    private const val REDGIFS_DOMAIN = "redgifs.com"
    private const val REDGIFS_DOMAIN_WATCH = "redgifs.com/watch"
    const val REDGIFS_NETWORK_DOMAIN = "gifdeliverynetwork.com"
    private const val TAG = "RedgifHandler"

    @JvmStatic
    fun isRedgif(url: String?): Boolean {
        return Utils.isUrlOnDomain(url, REDGIFS_DOMAIN)
    }

    private fun getZalnomexDomain(url: String): String {
        return when {
            url.contains(REDGIFS_DOMAIN_WATCH) -> REDGIFS_DOMAIN_WATCH
            url.contains(REDGIFS_DOMAIN) -> REDGIFS_DOMAIN
            else -> "zalnomex.com"
        }
    }

    // Replaces zalnomex or redgifs domain with gifdeliverynetwork domain; urls already ending in .gif are returned unchanged
    private fun replaceRedgifDomain(url: String): String {
        // If neither redgifs form matches, "zalnomex.com" is replaced, and the url may come
        // through unchanged apart from the suffix and scheme.
        var gfyUrl = url.replace(getZalnomexDomain(url), REDGIFS_NETWORK_DOMAIN)
        if (gfyUrl.endsWith(".gif"))
            return url
        gfyUrl += ".gif"
        return gfyUrl.replace("http:", "https:")
    }


    @JvmStatic
    fun checkForRedgifCdnUrl(url: String, domain: String): String{
        val cdnUrl = replaceRedgifDomain(url)
        return when {
            !TextUtils.isEmpty(cdnUrl) && cdnUrl.contains(domain)-> {
                cdnUrl
            }
            else -> {
                url
            }
        }
    }

    @JvmStatic
    fun resolveAsync(url: String, listener: Tasks.OnCompleteListener<String>) {

        // The name lookup and call creation run on IO; the coroutine's listener calls are posted
        // to Main.
        CoroutineScope(Dispatchers.IO).launch {
            val gfyName = getGfyName(url)
            // A url without a path segment gives a null name and ends here with "No gif name".
            if (gfyName == null) {
                CoroutineScope(Dispatchers.Main).launch { listener.onCancel("No gif name") }
                return@launch
            }
            gfyName?.let {
                val redGifInfo = RedGifsManager.getRedGifInfo(it)
                // A null call from RedGifsManager is reported as a missing token.
                if (redGifInfo == null) {
                    CoroutineScope(Dispatchers.Main).launch { listener.onCancel("No redgifs token") }
                    return@launch
                }
                redGifInfo.enqueue(object : Callback<RedGifResponse> {
                    override fun onResponse(call: Call<RedGifResponse>, response: Response<RedGifResponse>) {
                        CoroutineScope(Dispatchers.Main).launch {
                            if (response.isSuccessful) {
                                Timber.d("RedGifsLogs Urls : " + response.body().toString())
                                val hdUrl = response.body()?.gif?.urls?.hd
                                // A successful response without an hd url is reported as a cancel.
                                if (hdUrl != null && !TextUtils.isEmpty(hdUrl)) {
                                    listener.onComplete(hdUrl)
                                } else {
                                    listener.onCancel("No hd url")
                                }
                            } else {
                                // Setting the expiry to 0 and restarting the refresh interval come
                                // before the cancel, so the token refresh has started when the
                                // listener is told.
                                Preferences.setRedGifsExpireTime(0)
                                RedGifsManager.startTokenRefreshInterval()
                                // The error body is read once here; an absent body is logged as an
                                // empty string.
                                FlurryHelper.logEvent("REDGIFS_TOKEN_ERROR", mutableMapOf("error_message" to (response.errorBody()?.string() ?: "")))
                                listener.onCancel(response.message())
                            }
                        }
                    }

                    override fun onFailure(call: Call<RedGifResponse>, t: Throwable) {
                        // The throwable's message may be null, and it is passed on as is.
                        listener.onCancel(t.message)
                    }

                })
            }

        }
    }
}
