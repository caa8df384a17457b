/*
 * Holds the string keys for Intent extras and the enums that describe in-process events, load
 * states and JS bridge commands. sendBroadcast is the single delivery point for these intents. It
 * goes through LocalBroadcastManager, so only receivers registered in the same process see them.
 */
package ai.bellalin.core

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class EventConstants {

    /**
     * Naming the companion Broadcaster lets callers reach these members both as EventConstants.X
     * and as EventConstants.Broadcaster.X.
     */
    companion object Broadcaster {

        const val KEY_REQUEST = "request"
        const val KEY_RESPONSE = "response"
        const val KEY_URL = "url"
        const val KEY_RESPONSE_CODE = "response_code"
        const val KEY_FOCUS_CHANGE = "focus_change"
        const val KEY_MOCK_RESPONSE_TYPE = "mock_response_type"
        const val KEY_MOCK_RESPONSE = "mock_response"
        const val KEY_CONFIG = "config"
        const val KEY_AD = "ad"
        const val KEY_ADAPTER_LOAD = "adapter_load"
        const val KEY_ADAPTER_STATUS = "adapter_status"
        const val KEY_AUCTION_COMPLETE = "auction_complete"
        const val KEY_SHARED_STATUS = "shared_status"
        const val KEY_RENDERING_GETTER_SETTER_TYPE = "rendering_getter_setter_type"
        const val KEY_RENDERING_GETTER_SETTER_VALUE = "rendering_getter_setter_value"

        /**
         * If AppContextHolder.context is null, the intent is silently dropped and nothing is
         * reported.
         */
        fun sendBroadcast(intent: Intent) {
            val context = AppContextHolder.context
            context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
        }
    }

    enum class EventType {
        NETWORK_REQUEST_RESPONSE,
        FOCUS_CHANGE,
        MOCK_RESPONSE_USE,
        ADAPTER_LOAD,
        ADAPTER_SHARE,
        AUCTION,
        RENDERING;
    }

    enum class LoadStatus {
        LOAD_SUCCESS,
        LOAD_FAILURE,
        LOAD_TIMED_OUT,
        AUCTION_COMPLETE,
        SHARED_AND_LOADING,
        CACHED;
    }

    /**
     * value is the command string used on the JS side. It mixes camelCase and snake_case, so
     * compare against value, not name: PLAY_VIDEO.value is "playVideo".
     */
    enum class JsCommand(val value: String) {
        OPEN("open"),
        CLOSE("close"),
        EXPAND("expand"),
        PLAY_VIDEO("playVideo"),
        RESIZE("resize"),
        SET_EXPAND("set_expand"),
        GET_EXPAND("get_expand"),
        SET_RESIZE("set_resize"),
        GET_RESIZE("get_resize"),
        GET_MAX_SIZE("get_max_size"),
        GET_PLACEMENT_TYPE("get_placement_type"),
        GET_STATE("get_state"),
        GET_SCREEN_SIZE("get_screen_size"),
        GET_DEFAULT_POSITION("get_default_position"),
        GET_CURRENT_POSITION("get_current_position"),
        GET_ORIENTATION("get_orientation"),
        SET_ORIENTATION("set_orientation"),
        CUSTOM_CLOSE("custom_close"),
        ERROR("error"),
        IS_VIEWABLE("is_viewable"),
        FIRE_AD_READY("fireAdReady"),
        FIRE_AD_FAILED("fireAdFailed"),
        VIDEO_EVENT("onVideoEvent");
    }
}
