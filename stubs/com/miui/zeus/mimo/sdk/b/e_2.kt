// Stand-in for the Xiaomi ad SDK's log: `a` debug, `c` error, over android.util.Log.
package com.miui.zeus.mimo.sdk.b

import android.util.Log

object e_2 {
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun c(tag: String, message: String) {
        Log.e(tag, message)
    }
}
