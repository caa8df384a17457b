/*
 * Returns the host app's version name from the package manager: null without a context, and empty
 * when no name is found.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.MibeFen

object AppVersionSupplier: () -> String? {
    override fun invoke() : String? {
        return MibeFen.getContext()?.let {
            val appVersions = MibeFen.getContext()?.packageManager?.getPackageInfo(it.packageName, 0)?.versionName
            appVersions ?: ""
        }
    }
}
