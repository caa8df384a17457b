/*
 * Declares the Retrofit endpoints for blocking and unblocking Reddit users, adding and removing
 * friends, and listing blocked users and friends. Paths are relative to the OAuth base URL that
 * RedditRetrofitClientModule supplies. Each method returns a Retrofit Call, so nothing is sent
 * until the caller executes or enqueues it.
 */
package com.cysario.baconreader.reddit

import com.cysario.baconreader.utils.ApiTag
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface RedditRetrofitClientAPI {

    @ApiTag("Block User")
    @FormUrlEncoded
    @POST("api/block_user")
    fun blockUser(@Field("name") username: String): Call<Any>

    @ApiTag("pr_blocked_users")
    @GET("prefs/blocked")
    fun getBlockUser(): Call<UserList>


    @ApiTag("Unblock User")
    @FormUrlEncoded
    @POST("api/unfriend")
    fun unblockUser(@Field("container") loggedInUserId: String,
                    @Field("name") username: String,
                    @Field("type") type: String): Call<Any>

    /**
     * The author goes into the URL path, while the JSONObject is sent as the PUT payload through
     * the Retrofit instance's converter.
     */
    @PUT("api/v1/me/friends/{author}")
    fun makeFriend(@Path("author") authorForPath: String, @Body  body:JSONObject ): Call<Any>


    @ApiTag("pr_friends")
    @GET("api/v1/me/friends")
    fun getFriends(): Call<UserList>


    /**
     * A plain DELETE annotation carries no body, so the generic HTTP form with hasBody = true is
     * needed to send the name as a form field.
     */
    @ApiTag("remove_frnd")
    @FormUrlEncoded
    @HTTP(hasBody = true, method = "DELETE", path = "api/v1/me/friends/{author}")
    fun removeFriend(@Path("author") authorForPath: String, @Field("name") username: String):Call<Any>


}
