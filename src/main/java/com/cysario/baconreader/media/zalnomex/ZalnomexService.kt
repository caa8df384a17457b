package com.cysario.baconreader.media.zalnomex

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface ZalnomexService {

	/**
	 * The relative path resolves under gfycats/, and Retrofit URL-encodes the id.
	 */
	@GET("{id}")
	fun getZalnoMexInfo(@Path("id") gfyId: String): Call<ZalnoMexInfo>
}
