// Stand-in for the Xiaomi ad SDK's core: a CoroutineScope on the main thread that logs each
// session it releases.
package com.android.ads.internal

import android.util.Log
import com.miui.zeus.mimo.sdk.adflow.p0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class MimoCore : CoroutineScope by MainScope() {
    fun M0(session: p0_2) {
        Log.i(TAG, "M0 $session")
    }

    class d_2 {
        companion object {
            private val instance = MimoCore()

            fun a() = instance
        }
    }

    companion object {
        const val TAG = "MimoCore"
    }
}
