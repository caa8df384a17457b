/*
 * Reads the default WebView user agent, or null when MibeFen has no context.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.engine.MibeFen

object UserAgentSupplier: () -> String? {
    override fun invoke() : String? {
        return MibeFen.getContext()?.let { WebView(it).settings.userAgentString }
    }
}
