/*
 * Reads the network operator's name and its MCC/MNC pair from the system TelephonyManager; both
 * methods return null when the service is missing or the lookup fails, and they log the cause
 * instead of throwing.
 */
package ai.bellalin.core

import android.content.Context
import android.telephony.TelephonyManager

object CarrierInfo {
    private val tag = CarrierInfo::class.java.simpleName
    fun getCarrierName(context: Context): String? {
        var carrierName: String? = null
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            tm?.let {
                carrierName = tm.networkOperatorName
            }
        } catch (exception: Exception) {
            Logger.logger.logThrowable(tag,"Exception occurred while getting carrierInfo")
        }
        return carrierName
    }

    fun getMccMnc(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        tm?.let {
            try {
                val networkOperator = tm.networkOperator
                // The first three characters are the MCC and the rest are the MNC, and toInt drops
                // leading zeros, so "310260" gives "310-260" and "00101" gives "1-1".
                val mcc = networkOperator.substring(0, 3).toInt()
                val mnc = networkOperator.substring(3).toInt()
                return "$mcc-$mnc"
            } catch (e: IndexOutOfBoundsException) {
                Logger.logger.logThrowable(tag, "Error while collecting cell info.", e)
            } catch (e: NumberFormatException) {
                Logger.logger.logThrowable(tag, "Error while collecting cell info.", e)
            } catch (exception: Exception) {
                Logger.logger.logThrowable(tag, "Exception occurred while getting MCC MNC", exception)
            }
        }
        return null
    }
}
