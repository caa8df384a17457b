/*
 * Builds a fixed-width text table of the integrated ad networks and logs it through
 * AdLogger.logConfig, but only when AdapterVersionRegistry.shouldSkip is false. Each row shows the
 * network name, its detected version, the supported range chosen for SDK version 2.7.1, and a
 * mismatch or complete status. Networks without support data get only the first two cells.
 * appendCell centres each value in a column of the given width and ends it with a border.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.AdapterStatus
import com.mibefen.sdk.configuration.model.SdkVersionSupport
import com.mibefen.sdk.engine.AdSdk
import java.util.Locale
import java.util.TreeMap

internal object NetworksDebugTable {

    fun printDebugTable(
        integratedAdapters: TreeMap<AdSdk, String>,
        adapterCompatibleInfo: Map<AdSdk?, TreeMap<Int?, SdkVersionSupport?>?>,
        adapterMismatchInfoMap: Map<AdSdk?, SdkVersionInfo?>
    ) {
        if (AdapterVersionRegistry.shouldSkip()) {
            return
        }
        // Support ranges are looked up under the parsed form of this fixed SDK version, the same
        // key format that parseSupport builds.
        val sdkVersionInt = AppUtils.parseVersion("2.7.1").toInt()
        val stringBuilder = StringBuilder()
        stringBuilder.append(
            " \n                  \n                             +------------------------------------------------+\n                             |##########      NETWORKS DEBUGGER     ##########|\n                             |##########          MIBEFEN          ##########|\n                             |##########     SDK Version - 2.7.1    ##########|\n                             +------------------------------------------------+\n     +---------------------------------------------------------------------------------------------------+\n     |      NETWORKS      |   Adapter Version   |   Adapter Supported Versions   |        Status         |"
        )
        stringBuilder.append("\n     -----------------------------------------------------------------------------------------------------")

        for (entry in integratedAdapters.entries) {
            stringBuilder.append("\n     |")
            appendCell(entry.key.displayName.uppercase(Locale.ROOT), 20, stringBuilder)
            appendCell(entry.value, 21, stringBuilder)
            val adapterSupportedVersions =
                findAdapterSupport(adapterCompatibleInfo, entry.key, sdkVersionInt)
            if (adapterSupportedVersions != null) {
                appendCell(
                    adapterSupportedVersions.minVersion + " - " + adapterSupportedVersions.maxVersion,
                    32,
                    stringBuilder
                )
                // The status depends only on whether buildMismatchInfo recorded this network, not
                // on the range chosen above.
                if (adapterMismatchInfoMap.containsKey(entry.key)) {
                    appendCell(
                        AdapterStatus.VERSION_MISMATCH.name.lowercase(Locale.ROOT),
                        23,
                        stringBuilder
                    )
                } else {
                    appendCell(
                        AdapterStatus.COMPLETE.name.lowercase(Locale.ROOT),
                        23,
                        stringBuilder
                    )
                }
            }
        }

        stringBuilder.append("\n     +---------------------------------------------------------------------------------------------------+\n  ")

        AdLogger.logConfig(stringBuilder.toString())
    }

    private fun findAdapterSupport(
        adapterCompatibleInfo: Map<AdSdk?, TreeMap<Int?, SdkVersionSupport?>?>,
        adSdk: AdSdk?,
        searchSdkVersion: Int
    ): SdkVersionSupport? {
        // Tries an exact key first, then the entry with the highest key not above the search
        // version. When every key is larger, the first entry is used. For keys 10, 20 and 30, a
        // search for 25 returns 20 and a search for 5 returns 10. An empty map returns null.
        if (!adapterCompatibleInfo.containsKey(adSdk)) return null
        if (adapterCompatibleInfo[adSdk]?.containsKey(searchSdkVersion) == true) return adapterCompatibleInfo[adSdk]?.get(
            searchSdkVersion
        )
        val map = adapterCompatibleInfo[adSdk]

        var lastAdapterVersion = map?.firstEntry()?.value
        if (map != null) {
            for ((key, value) in map) {
                if (key!! > searchSdkVersion) {
                    break
                }
                lastAdapterVersion = value
            }
        }
        return lastAdapterVersion
    }

    private fun appendCell(tableItem: String, tableItemLength: Int, stringBuilder: StringBuilder) {
        // For example, width 20 and "ADMOB" (length 5) give spaces 6. That appends 7 spaces, the
        // text, 6 spaces, " ", and one more " " because 15 is odd, filling exactly 20 characters
        // before "|". Text longer than the width gets no padding and overflows its column.
        val spaces = ((tableItemLength - tableItem.length) / 2) - 1
        appendSpaces(stringBuilder, spaces)
        stringBuilder.append(tableItem)
        appendSpaces(stringBuilder, spaces - 1)
        stringBuilder.append(" ")
        if ((tableItemLength - tableItem.length) % 2 != 0) stringBuilder.append(" ")
        stringBuilder.append("|")
    }

    // Appends count + 1 spaces; nothing for a negative count
    private fun appendSpaces(stringBuilder: StringBuilder, count: Int) {
        var counter = 0
        while (counter <= count) {
            stringBuilder.append(" ")
            counter++
        }
    }
}
