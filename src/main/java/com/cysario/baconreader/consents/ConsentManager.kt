/*
 * Keeps the app's CCPA consent state in a key-value store and syncs it with a remote consent
 * service. Each entry point decides whether a status or an update request is needed and calls
 * requestConsentServer. That method builds the body from the advertising id and sends it
 * asynchronously; on a success reply it saves the opt-out flag, the advertising id, the update
 * flag and their timestamps. Later checks read these saved values back: the opt-out timestamp
 * drives a seven-day refresh, and the update flag plus the cached advertising id decide whether
 * another update is sent.
 */
package com.cysario.baconreader.consents

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.cysario.baconreader.Preferences
import com.cysario.baconreader.utils.KeyValueStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.Request
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class ConsentManager {
    /**
     * Age after which a saved opt-out status is requested again.
     */
    private val cmpExpiryTime = TimeUnit.DAYS.toMillis(7L)

    companion object {
        private val TAG = "ConsentManager"
        private const val KEY_CMP_UPDATE = "isCmpUpdated"
        private const val KEY_CMP_OPT_OUT = "cmpOptOut"
        private const val KEY_CMP_OPT_OUT_TS = "cmpOptOutTS"
        private const val KEY_CMP_UPDATE_TS = "cmpUpdateTS"
        private const val DEVICE_TYPE = "ANDROID"
        private const val APP_NAME = "BACON_READER"
        private const val GAID = "GAID"

        // Lazily returns the single holder instance, so all callers share one ConsentManager.
        val instance: ConsentManager by lazy { HOLDER.INSTANCE }
    }

    // static ConsentManager is shared across all activities
    private object HOLDER {
        var INSTANCE: ConsentManager = ConsentManager()
    }

    fun fetchConsent(context: Context) {
        // The request type is decided on the IO dispatcher; without a connection nothing is sent.
        CoroutineScope(Dispatchers.IO).launch {
            var requestType =
                if (shouldUpdateConsentInfo(context)) ConsentApiClient.ConsentRequest.UPDATE
                else ConsentApiClient.ConsentRequest.STATUS

            if (isNetworkConnected(context)) {
                requestConsentServer(context, requestType)
            }
        }
    }

    /*
     * Requests the consent status again once the saved opt-out status has expired
     * or has never been saved.
     */
    fun checkConsentStatus(context: Context) {
        // A timestamp of Long.MIN_VALUE means no status was ever saved, so that case also sends a
        // request.
        if (!isConsentStatusExpired(context, cmpExpiryTime) &&
                getConsentOptOutStatusTs(context) > Long.MIN_VALUE)
            Timber.tag(TAG).d("Consent status is not expired")
        else {
            requestConsentServer(context, ConsentApiClient.ConsentRequest.STATUS)
        }
    }

    fun updateConsentInfo(context: Context) {
        // Sends an update only while the saved update flag is false; the flag is set after a 201
        // reply.
        if (!getConsentUpdateStatus(context)) {
            requestConsentServer(context, ConsentApiClient.ConsentRequest.UPDATE)
        } else {
            Timber.tag(TAG).d("ConsentInfo is already updated")
        }
    }

    private fun shouldUpdateConsentInfo(context: Context): Boolean {
        val isConsentUpdated = getConsentUpdateStatus(context)
        // True when no update was ever acknowledged, or when the advertising id differs from the
        // one saved after the last successful reply.
        return (!isConsentUpdated || (isConsentUpdated && isAdIdChanged(context)))
    }

    private fun isAdIdChanged(context: Context): Boolean {
        val lastCachedAdId = getCachedAdId(context)
        val currentAdId = ConsentUtils.getAdvertisingId(context)
        return lastCachedAdId != currentAdId
    }

    /*
     * Sends a status or update request to the consent service and stores the returned
     * opt-out status, the advertising id and the update flag.
     */
    private fun requestConsentServer(context: Context, @ConsentApiClient.ConsentRequest consentType: String) {
        val consentService = ConsentApiClient().getConsentService()
        val consent = prepareConsentBody(context, consentType)
        var consentStatus: Call<ConsentResponse>? = null
        // The constants are compared ignoring case; anything other than STATUS goes out as a POST
        // update.
        if (consentType.equals(ConsentApiClient.ConsentRequest.STATUS, ignoreCase = true)) {
            consentStatus = consentService.getConsentStatus(consent.id, consent.appName)
        } else {
            consentStatus = consentService.updateConsentInfo(consent)
        }

        val request: Request = consentStatus.request()
        val url: HttpUrl = request.url()
        Log.d(TAG, "ConsentInfo  URL: $consentType $url")
        // enqueue returns at once and the callback runs later, so nothing is saved before this
        // method returns.
        consentStatus.enqueue(object : Callback<ConsentResponse> {
            override fun onResponse(
                call: Call<ConsentResponse>,
                response: Response<ConsentResponse>
            ) {
                val consentResponse = response.body()
                Log.d(TAG, "Response Code from Consent Server: " + response.code())
                // A null body, as Retrofit gives for non-success HTTP codes, is ignored, so stored
                // values stay as they were.
                if (consentResponse != null) {
                    if (consentResponse.status == 200) {
                        Log.d(TAG, "Consent Status Response: $consentResponse")
                        saveAdId(context, consent.id)
                        // The saved flag is the inverse of ccpa_collect_data: a reply saying data
                        // may not be collected stores true.
                        saveConsentOptOutStatus(context, !consentResponse.body.ccpa_collect_data)

                    } else if (consentResponse.status == 201) {
                        saveAdId(context, consent.id)
                        Log.d(
                            TAG,
                            "Consent Update Response: ConsentResponse(status=${consentResponse.status}, message=${consentResponse.message})"
                        )
                        saveConsentUpdateStatus(context, true)
                        // After an update the user is treated as not opted out
                        saveConsentOptOutStatus(context, false)

                    } else Log.d(
                        TAG,
                        "Error While making Consent Request: ${consentResponse.status} -->> ${consentResponse.message}"

                    )
                }
            }

            // Network failures are only logged; the saved state and timestamps are left untouched.
            override fun onFailure(call: Call<ConsentResponse>, t: Throwable) {
                Log.d(TAG, "ConsentInfo Error: $ " + t.localizedMessage)
            }
        })
    }

    /*
     * Preparing Body request.
     * A status request only carries the advertising id and the app name; an update request
     * also sends the id type, hashed advertising id, device id, device type and app version.
     */
    private fun prepareConsentBody(
        context: Context,
        @ConsentApiClient.ConsentRequest consentRequest: String
    ): ConsentInfo {
        val advId = ConsentUtils.getAdvertisingId(context)
        // Each request also stores the advertising id as the device identifier in Preferences,
        // whatever the request type.
        Preferences.setDeviceIdentifier(advId)
        val consentInfo = ConsentInfo(advId, APP_NAME)
        if (consentRequest.equals(ConsentApiClient.ConsentRequest.STATUS, ignoreCase = true))
            return consentInfo

        consentInfo.idType = GAID
        consentInfo.advertisingId = advId
        consentInfo.hashedAdvertisingId = ConsentUtils.hashed(advId)
        consentInfo.deviceId = ConsentUtils.getAndroidId(context)
        consentInfo.deviceType = DEVICE_TYPE
        consentInfo.appVersion = "6.1.4"

        return consentInfo
    }

    private fun isConsentStatusExpired(context: Context, frequency: Long): Boolean {
        // Example: with the seven-day frequency, a timestamp saved eight days ago gives a
        // difference above the limit and returns true.
        return System.currentTimeMillis() - getConsentOptOutStatusTs(context) >= frequency
    }

    fun saveConsentUpdateStatus(context: Context, status: Boolean) {
        KeyValueStore.getInstance(context).putBoolean(KEY_CMP_UPDATE, status)
        // Each save also records the current time under its own timestamp key.
        saveTs(context, KEY_CMP_UPDATE_TS)
    }

    private fun getConsentUpdateStatus(context: Context): Boolean {
        return KeyValueStore.getInstance(context).getBoolean(KEY_CMP_UPDATE, false)
    }

    private fun saveConsentOptOutStatus(context: Context, status: Boolean) {
        Timber.tag(TAG).d("Saving Consent CCPA Opt-out as: $status")
        KeyValueStore.getInstance(context).putBoolean(KEY_CMP_OPT_OUT, status)
        saveTs(context, KEY_CMP_OPT_OUT_TS)
    }

    fun getConsentOptOutStatus(context: Context): Boolean {
        return KeyValueStore.getInstance(context).getBoolean(KEY_CMP_OPT_OUT, false)
    }

    private fun getConsentOptOutStatusTs(context: Context): Long {
        // Long.MIN_VALUE is returned when no opt-out status has been saved yet.
        return KeyValueStore.getInstance(context).getLong(KEY_CMP_OPT_OUT_TS, Long.MIN_VALUE)
    }

    private fun saveTs(context: Context, key: String) {
        KeyValueStore.getInstance(context).putLong(key, System.currentTimeMillis())
    }

    private fun saveAdId(context: Context, status: String?) {
        // The advertising id is stored under the GAID key, the same string that is sent as the id
        // type.
        KeyValueStore.getInstance(context).putString(GAID, status)
    }

    private fun getCachedAdId(context: Context): String {
        return KeyValueStore.getInstance(context).getString(GAID, "")
    }

    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Counts as connected only when an active network exists and reports itself connected.
        return (connectivityManager.activeNetworkInfo != null
                && connectivityManager.activeNetworkInfo!!.isConnected)
    }
}
