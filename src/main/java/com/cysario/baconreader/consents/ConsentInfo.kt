/*
 * Holds the body of a consent request: id and app name are copied from the constructor, and the
 * other fields stay empty unless the caller fills them for an update.
 */
package com.cysario.baconreader.consents

/**
 * The generated equals and hashCode compare only _id and _appName, since data class members come
 * from the primary constructor.
 */
data class ConsentInfo(var _id: String, var _appName: String) {

    var id: String
    var appName: String
    var idType: String = ""
    var advertisingId: String = ""
    var hashedAdvertisingId: String = ""
    var deviceId: String = ""
    var deviceType: String = ""
    var appVersion: String = ""

    init {
        this.id = _id
        this.appName = _appName
    }

    override fun toString(): String {
        return "id: $id, appName: $appName, idType: $idType, advertisingId: $advertisingId, " +
                "hashedAdvertisingId: $hashedAdvertisingId, deviceId: $deviceId, " +
                "deviceType: $deviceType, appVersion: $appVersion"
    }
}
