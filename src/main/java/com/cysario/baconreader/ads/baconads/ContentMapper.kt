package com.cysario.baconreader.ads.baconads

import android.util.Log
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.inmobi.blend.ads.AdConfigFiles
import com.inmobi.blend.ads.BlendAdManager
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig
import com.cysario.baconreader.reddit.Link
import com.cysario.baconreader.utils.StringUtils
import org.json.JSONObject

/**
 * Singleton state shared by every ad request. Whatever was set last is what the next request gets.
 */
object ContentMapper {
    private const val TAG = "ContentMapper"

    private const val DEFAULT_SUBREDDIT = "frontpage"
    private const val DEFAULT_PAGE = "listview"
    const val REDDIT_URL = "https://www.reddit.com/"
    const val MAX_URL_COUNT = 4

    private var subreddit = DEFAULT_SUBREDDIT
    private var pageName = DEFAULT_PAGE
    private var url: String = REDDIT_URL
    /**
     * Set from remote config. When false, setContentUrl leaves the request untouched.
     */
    var isEnabled = true
    /**
     * Infeed and fullscreen share this one list, so the later setter call wins for both.
     */
    private var multiUrls: MutableList<String> = mutableListOf()

    fun setContentUrl(adRequest: AdManagerAdRequest.Builder, @BlendAdManager.AdType adType: String) {

        if (!isEnabled) {
            return
        }

        // "smart" banners get one content URL. Infeed ("small", "medium") and fullscreen ads get
        // neighboring URLs instead.
        when (adType) {
            "fullscreen" -> getFullscreenAdContentUrl(adRequest)
            "smart" -> getBannerContentUrl(adRequest)
            "small",
            "medium" -> getInfeedAdContentUrl(adRequest)
            else -> Log.d(TAG, "No proper adType for content mapping...")
        }
    }

    /**
     * Method to set the url for the ad in banner views
     */
    private fun getBannerContentUrl(adRequest: AdManagerAdRequest.Builder) {
        adRequest.setContentUrl(url)
    }

    /**
     * Method to set the url for the ad in infeed views
     */
    private fun getInfeedAdContentUrl(adRequest: AdManagerAdRequest.Builder) {
        // An empty list skips the call, so the request carries no neighboring URLs.
        if (multiUrls.isNotEmpty()) {
            adRequest.setNeighboringContentUrls(multiUrls)
        }
    }

    /**
     * Method to set the url for the ad in fullscreen views
     */
    private fun getFullscreenAdContentUrl(adRequest: AdManagerAdRequest.Builder) {
        if (multiUrls.isNotEmpty()) {
            adRequest.setNeighboringContentUrls(multiUrls)
        }
    }

    /**
     * Method to set the url for the banner ad
     * @param link to get the post url
     */
    fun setBannerContentUrl(link: Link?) {
            // A null link resets the banner URL to REDDIT_URL.
            url = getPostUrl(link)
    }

    /**
     * Method to set the url for the Infeed ad
     * @param multiUrls to get the list of urls
     */
    fun setInfeedAdContentUrl(multiUrls: MutableList<String>) {
        // Stores the caller's list itself, not a copy, so later changes to it show up here.
        this.multiUrls = multiUrls
    }

    /**
     * Method to set the url for the Fullscreen ad
     * @param multiUrls to get the list of urls
     */
    fun setFullscreenAdContentUrl(multiUrls: MutableList<String>) {
        this.multiUrls = multiUrls
    }

    /**
     * Method to get the post url for a link
     * @param link to get the permalink
     */
    fun getPostUrl(link : Link?): String {
        // Null link gives the site root. A permalink goes through StringUtils.unescapeHtml3 and is
        // appended to REDDIT_URL. Otherwise link.url is used.
        if (link == null) {
            return REDDIT_URL
        } else if (link.permalink != null) {
            return REDDIT_URL + StringUtils.unescapeHtml3(link.permalink)
        } else {
            return link.url
        }
    }

    /**
     * Method to set the contenturl config from remote config
     * @param adConfig to get the remote configuration
     */
    fun setContentUrlConfig(adConfig: InitFirebaseRemoteConfig?) {
        // Bad JSON or a missing "enabled" field throws inside org.json. The error is logged and
        // isEnabled keeps its previous value.
        try {
            val config = adConfig?.getValue(AdConfigFiles.getAdsConfigKey(), String::class.java)
            config?.let {
                if (config.isNotEmpty()) {
                    val jsonObject = JSONObject(it) // Use JSONObject to parse the JSON string
                    // Without a "content_url" key, isEnabled is left unchanged.
                    if (jsonObject.has("content_url")) {
                        isEnabled = jsonObject.getJSONObject("content_url").getBoolean("enabled")
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Exception while reading content_url config: $e")
        }

    }
}
