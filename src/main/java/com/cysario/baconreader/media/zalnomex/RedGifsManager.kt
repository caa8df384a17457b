package com.cysario.baconreader.media.zalnomex

import com.cysario.baconreader.BaconReader
import com.cysario.baconreader.Preferences
import com.cysario.baconreader.R
import com.cysario.baconreader.analytics.FlurryHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.Call
import timber.log.Timber

/**
 * Keeps a redgifs API token (client credentials from the zalnomex strings) and builds the gif
 * lookups on the ZalnomexClient. The token's expiry time is kept in the preferences
 * (Preferences.get/setRedGifsExpireTime); zeroing it there forces a new token.
 */
object RedGifsManager {
    private const val MIN_REFRESH_MS = 60_000L

    private var token: String? = null
    private var refreshJob: Job? = null

    /**
     * Blocking when the token must be fetched first; null when no token can be had.
     */
    fun getRedGifInfo(gfyName: String): Call<RedGifResponse>? {
        if (token == null || System.currentTimeMillis() >= Preferences.getRedGifsExpireTime()) {
            requestToken()
        }
        val accessToken = token ?: return null
        return ZalnomexClient.getZalnomexService().getRedGif("Bearer $accessToken", gfyName)
    }

    /**
     * Fetches a new token now, then again a minute before each expiry (every minute after a
     * failure).
     */
    fun startTokenRefreshInterval() {
        refreshJob?.cancel()
        refreshJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                requestToken()
                val untilExpiry = Preferences.getRedGifsExpireTime() - System.currentTimeMillis() - MIN_REFRESH_MS
                delay(if (token != null && untilExpiry > MIN_REFRESH_MS) untilExpiry else MIN_REFRESH_MS)
            }
        }
    }

    @Synchronized
    private fun requestToken() {
        val app = BaconReader.getApplication()
        var error: String
        try {
            val response = ZalnomexClient.getZalnomexService().getRedgifsToken("client_credentials",
                    app.getString(R.string.zalnomex_client_id), app.getString(R.string.zalnomex_client_secret)).execute()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                token = body.accessToken
                Preferences.setRedGifsExpireTime(System.currentTimeMillis() + body.expiresIn * 1000)
                return
            }
            error = response.errorBody()?.string() ?: response.message()
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        }
        token = null
        Timber.d("RedGifsLogs token request failed: $error")
        FlurryHelper.logEvent("REDGIFS_TOKEN_REQUEST_FAILURE", mutableMapOf("error_message" to error))
    }
}
