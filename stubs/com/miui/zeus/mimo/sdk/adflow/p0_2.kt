// Stand-in for the Xiaomi ad SDK's ad session: logs each call.
package com.miui.zeus.mimo.sdk.adflow

import android.util.Log

open class p0_2 {
    open fun a(clicked: Boolean) { Log.i(TAG, "a $clicked") }

    companion object {
        const val TAG = "AdSession"
    }
}
