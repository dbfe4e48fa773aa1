// Stand-in for the Xiaomi ad SDK's template layout helper: logs each call; style 1 counts as a
// template style that needs it.
package com.miui.zeus.mimo.sdk.adflow

import android.app.Activity
import android.util.Log
import android.view.ViewGroup

object q0_2 {
    const val TAG = "AdLayout"

    fun a(style: Int): Boolean = style == 1

    fun a(activity: Activity, delayMs: Long, durationMs: Long) {
        Log.i(TAG, "a $delayMs $durationMs")
    }

    fun b(container: ViewGroup) {
        Log.i(TAG, "b")
    }
}
