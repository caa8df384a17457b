/*
 * Builds Retrofit clients for the v1 gfycats endpoint with Gson parsing, and creates
 * ZalnomexService implementations from them.
 */
package com.cysario.baconreader.media.zalnomex

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ZalnomexClient {

	/**
	 * Because this is a custom getter, every read builds a new Retrofit instead of reusing one.
	 */
	val instance: Retrofit
		get() = Retrofit.Builder()
			.baseUrl(REDGIF_BASE_URL)
			.addConverterFactory(GsonConverterFactory.create())
			.build()

	fun getZalnomexService(): ZalnomexService {
		return instance.create(ZalnomexService::class.java)
	}

	private const val REDGIF_BASE_URL = "https://api.redgifs.com/v1/gfycats/"
}
