package com.cysario.baconreader.utils

import android.content.Context
import android.content.Intent

/**
 * Callback reporter for [CBREmptyBroadcastReceiverAdapter]*/
interface IBREmptyBroadcastReceiver {
    /**
     * Broadcast receiver to act upon request*/
    fun onBroadcastReceived(tag: String, context: Context?, intent: Intent?)
}
