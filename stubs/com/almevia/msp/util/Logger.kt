// Stand-in for the mediation layer's (the host's) logger: writes to android.util.Log.
package com.almevia.msp.util

import android.util.Log

object Logger {
    private const val TAG = "MSP"

    fun info(message: String) {
        Log.i(TAG, message)
    }
}
