/*
 * Builds a POST BaseRequest whose body is the ad request's JSON, using the caller's URL, timeout
 * and headers.
 */
package ai.bellalin.core

import ai.bellalin.common.core.protocol.AdRequest

class AdPostRequest(adRequest: AdRequest,url:String,networkTimeOut:Int, headers:Map<String,String>) : BaseRequest(
    BaseRequest.HttpMethod.POST,
    url,
    body = adRequest.toJson(),
    networkTimeOut = networkTimeOut,
    headers = headers
)
