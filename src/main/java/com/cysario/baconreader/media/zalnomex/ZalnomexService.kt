/*
 * Declares Retrofit calls for gif metadata: one v1 lookup by id resolved against the client's base
 * URL, plus v2 calls whose absolute URLs ignore that base.
 */
package com.cysario.baconreader.media.zalnomex

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ZalnomexService {

	/**
	 * This path is relative, so the id is appended after the base URL's trailing slash.
	 */
	@GET("{id}")
	fun getZalnoMexInfo(@Path("id") gfyId: String): Call<ZalnoMexInfo>

	// v2 API of the same host (absolute paths): client-credentials token, then one gif by id
	@FormUrlEncoded
	@POST("https://api.redgifs.com/v2/oauth/client")
	fun getRedgifsToken(@Field("grant_type") grantType: String, @Field("client_id") clientId: String,
						@Field("client_secret") clientSecret: String): Call<RedgifsTokenResponse>

	/**
	 * The caller supplies the whole Authorization value, because nothing here adds a scheme prefix
	 * to the token.
	 */
	@GET("https://api.redgifs.com/v2/gifs/{id}")
	fun getRedGif(@Header("Authorization") authorization: String, @Path("id") id: String): Call<RedGifResponse>
}
