package com.cysario.baconreader.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcast receiver that forwards each broadcast, together with its tag,
 * to an [IBREmptyBroadcastReceiver] listener until [clear] is called.
 * */
class CBREmptyBroadcastReceiverAdapter(
    private val tag: String,
    private var listener: IBREmptyBroadcastReceiver?
): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        listener?.onBroadcastReceived(tag, context, intent)
    }
    fun clear() {
        // After clear(), broadcasts still arrive but are dropped, and the listener can be garbage
        // collected.
        listener = null
    }
}
