/*
 * Top-level config holding SDK switches, retry policy, id flags and a URL, built from a default
 * URL and serialized through a new JsonConverter on each toJson call. The companion also keeps a
 * process-wide mock URL that callers can set and read, which this class itself never reads.
 * isValid decides whether a parsed instance can be used.
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ComponentType
import ai.bellalin.core.JsonConverter
import android.webkit.URLUtil
import org.json.JSONObject

@KeepFieldsAndConstructors
class RootConfig constructor(defaultUrl: String?) : Config(ComponentType.TYPE_ROOT) {
    companion object {
        fun createConverter(): JsonConverter<RootConfig> {
            return JsonConverter()
        }
        private var mockUrl:String? = null
        fun setMockUrl(url:String?){
            mockUrl = url
        }
        fun getMockUrl():String?{
            return mockUrl
        }
    }

    var sdk: Sdk? = Sdk()
    var retry: Retry? = Retry()
    var url: String? = defaultUrl
    val ids: IdParams? = IdParams()
    override fun getType(): String {
        return ComponentType.TYPE_ROOT.value
    }

    override fun toJson(): JSONObject {
        return createConverter().toJson(this)
    }

    /**
     * Returns false when sdk is null, so a missing sdk section leaves the SDK enabled.
     */
    fun disableSDK(): Boolean {
        return if (sdk == null) {
            false
        } else {
            sdk!!.disabled
        }
    }

    override val isValid: Boolean
        get() {
            if (!super.isValid) {
                return false
            }
            // Requires every section to be present, a URL that URLUtil accepts and non-negative
            // retry values, so a parsed count of -1 makes the whole config invalid.
            return (sdk != null
                    && retry != null
                    && ids != null
                    && URLUtil.isValidUrl(url) && (retry!!.count >= 0 && retry!!.interval >= 0
                    ))
        }

    @KeepFieldsAndConstructors
    class Sdk {
        var latest: String = ""
        var disabled: Boolean = false
    }

    @KeepFieldsAndConstructors
    class Retry {
        var count: Int = 2
        var interval:Int = 10 * 1000
    }

    @KeepFieldsAndConstructors
    class IdParams {
        var o1: Boolean = true
        var um5: Boolean = true
        var gpid: Boolean = true
    }
}
