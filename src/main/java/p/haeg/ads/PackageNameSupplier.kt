package p.haeg.ads

import com.mibefen.sdk.engine.MibeFen

object PackageNameSupplier: () -> String? {
    /**
     * Null when MibeFen has no context yet.
     */
    override fun invoke() = MibeFen.getContext()?.packageName
}
