// Stand-in for the Xiaomi ad SDK's template ad: only its two listener types.
package com.miui.zeus.mimo.sdk

class TemplateAd {
    interface TemplateAdLoadListener {
        fun onAdLoaded()
        fun onAdLoadFailed(code: Int, message: String?)
    }

    interface TemplateAdInteractionListener {
        fun onAdClick()
        fun onAdShow()
        fun onAdDismissed()
        fun onAdRenderFailed(code: Int, message: String?)
    }
}
