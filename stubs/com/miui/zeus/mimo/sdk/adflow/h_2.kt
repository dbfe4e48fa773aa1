// Stand-in for the Xiaomi ad SDK's ad tracker: logs each call.
package com.miui.zeus.mimo.sdk.adflow

import android.util.Log

open class h_2 {
    open fun a() { Log.i(TAG, "a") }

    open fun g() { Log.i(TAG, "g") }

    open fun h() { Log.i(TAG, "h") }

    companion object {
        const val TAG = "AdTracker"
    }
}
