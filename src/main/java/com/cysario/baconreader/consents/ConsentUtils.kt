package com.cysario.baconreader.consents

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.security.MessageDigest
import timber.log.Timber

/**
 * Device identifiers sent with the consent requests. getAdvertisingId blocks (Play services
 * call), so it is called off the main thread.
 */
object ConsentUtils {

    /**
     * The Google advertising id, or an empty string when it can't be read.
     */
    fun getAdvertisingId(context: Context): String {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""
        } catch (e: Exception) {
            Timber.tag("ConsentUtils").d(e, "advertising id not available")
            ""
        }
    }

    /**
     * SHA-256 of the value as lower-case hex; empty input gives an empty string.
     */
    fun hashed(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
