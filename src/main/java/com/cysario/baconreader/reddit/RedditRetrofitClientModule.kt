/*
 * Builds the Reddit API client. An OkHttp interceptor stamps every outgoing request with a bearer
 * token and a User-Agent, and the client is joined with lenient Gson parsing under the OAuth base
 * URL. Each call to provideRedditRetrofitClient creates a new OkHttp client and a new API
 * instance. On every request the token is read from SessionManager and passed through
 * RedditOAuth.refreshSessionToken before it is used.
 */
package com.cysario.baconreader.reddit

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.GsonBuilder
import com.cysario.baconreader.data.SessionManager
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RedditRetrofitClientModule
@Inject constructor(private val applicationContext : Context){
    private val BASE_URL = "https://oauth.reddit.com/"

    fun provideRedditRetrofitClient(): RedditRetrofitClientAPI {
        val okHttpClientBuilder = OkHttpClient().newBuilder()
        okHttpClientBuilder.addInterceptor(object:Interceptor{
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request().newBuilder()
                val token = SessionManager.getToken()
                if (token != null) {
                    // Refresh runs before each request. If no token is stored or the refresh
                    // returns null, the request is still sent, just without an Authorization
                    // header.
                    val refreshed = RedditOAuth.refreshSessionToken(applicationContext, token)
                    if (refreshed != null) {
                        request.addHeader("Authorization", "bearer " + refreshed)
                    }
                }
                // userAgent is a computed getter, so the package lookup and string building repeat
                // for every request.
                request.addHeader("User-Agent", userAgent)
                return chain.proceed(request.build())
            }
        })
        val okHttpClient = okHttpClientBuilder.build()
        // Lenient mode lets Gson accept loosely formed JSON instead of throwing on it.
        val gsonBuilder = GsonBuilder().setLenient().create()
        val retrofit = Retrofit.Builder().client(okHttpClient).baseUrl(BASE_URL).addConverterFactory(
            GsonConverterFactory.create(gsonBuilder)).build()
        return retrofit.create(RedditRetrofitClientAPI::class.java)
    }

    private val userAgent: String
        get() {
            // The result has the form BaconReader/<versionName>(Android <release>; <manufacturer>
            // <model>), with no space before the parenthesis. If the package lookup fails, the
            // version part is dropped and the string reads BaconReader(Android ...).
            val sb = StringBuilder("BaconReader")
            try {
                val pInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
                val version = pInfo.versionName
                sb.append("/$version")
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            sb.append("(Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})")
            return sb.toString()
        }
}
