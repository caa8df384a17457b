/*
 * Singleton that reads an asset file into one string and holds two JSON objects, configJson and
 * sessionJson, that other code can assign.
 */
package ai.bellalin.core

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

object AssetConfigStore {

    private const val TAG = "q0"

    var configJson: JSONObject? = null
    var sessionJson: JSONObject? = null

    /**
     * Lines are joined without their line breaks, so a multi-line file comes back as one line; on
     * any exception it logs and returns what was read so far, which is empty if the open failed.
     */
    fun readAsset(fileName: String, context: Context): String {
        val myAssetManager = context.getAssets()
        val sb = StringBuilder()
        try {
            val mfile = myAssetManager.open(fileName)
            val isr = InputStreamReader(mfile)
            val br = BufferedReader(isr)
            do {
                var line: String? = br.readLine()
                if (line == null) break
                sb.append(line)
            } while (true)

            isr.close()
            br.close()
        } catch (ex: java.lang.Exception) {
            LogConfig.logger.logThrowable(TAG, "Exception in getting the file  $fileName from assets")
        }
        return sb.toString()
    }
}
