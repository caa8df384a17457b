package ai.bellalin.common.core.protocol

import ai.bellalin.ads.AdSize
import ai.bellalin.common.configs.RootConfig
import ai.bellalin.common.configs.SignalsConfig
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.AppContextHolder
import ai.bellalin.core.CarrierInfo
import ai.bellalin.core.DeviceInfo
import ai.bellalin.core.GdprConsentStore
import ai.bellalin.core.UserInfoManager
import org.json.JSONObject

/**
 * One bid request for an ad unit. The cell signal is sent only when the signals config allows it.
 */
@KeepFieldsAndConstructors
class AdRequest(
    val adUnitId: String,
    val adSize: AdSize?,
    val extras: String?,
    val sessionId: String?,
    val signalsConfig: SignalsConfig,
    val rootConfig: RootConfig
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("adUnitId", adUnitId)
        adSize?.let { json.put("size", JSONObject().put("w", it.width).put("h", it.height)) }
        json.put("extras", extras)
        json.put("sessionId", sessionId)
        json.put("appId", AppContextHolder.getAppId())
        val device = JSONObject()
            .put("os", DeviceInfo.platformName)
            .put("osv", DeviceInfo.osVersion)
            .put("make", DeviceInfo.manufacturer)
            .put("model", DeviceInfo.model)
            .put("w", DeviceInfo.screenWidth)
            .put("density", DeviceInfo.density.toDouble())
            .put("connType", DeviceInfo.networkType)
            .put("locale", DeviceInfo.locale?.toString())
        if (signalsConfig.cell) {
            AppContextHolder.getContext()?.let { device.put("mccmnc", CarrierInfo.getMccMnc(it)) }
        }
        json.put("device", device)
        json.put("user", UserInfoManager.buildUserInfo())
        json.put("consent", GdprConsentStore.consent)
        return json
    }
}
