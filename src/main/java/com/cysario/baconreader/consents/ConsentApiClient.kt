/*
 * Builds a Retrofit client with a Gson converter for the consent service and declares its two
 * calls on one relative path. The GET sends the id and app name as query parameters, and the POST
 * sends a ConsentInfo as a JSON body.
 */
package com.cysario.baconreader.consents

import androidx.annotation.StringDef
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

class ConsentApiClient {
    private val BASE_URL = "https://consent-service.example/topapps/func/v1/uc/ccpa/"

    private fun retrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Creates a new Retrofit instance on every call.
     */
    fun getConsentService(): ConsentService = ConsentApiClient().retrofit().create(ConsentService::class.java)

    /**
     * Limits annotated String parameters to the two request-type constants, which ConsentManager
     * uses to choose GET or POST.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(ConsentRequest.STATUS, ConsentRequest.UPDATE)
    annotation class ConsentRequest {
        companion object {
            const val STATUS = "GetConsentStatus"
            const val UPDATE = "PostConsentStatus"
        }
    }

    interface ConsentService {
        @GET("ono")
        fun getConsentStatus(@Query("id") id: String?,
                             @Query("appName") appName: String?): Call<ConsentResponse>

        @POST("ono")
        fun updateConsentInfo(@Body consentInfo: ConsentInfo?): Call<ConsentResponse>
    }


}
