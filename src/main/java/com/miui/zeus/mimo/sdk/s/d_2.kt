/*
 * Both callbacks tolerate a null loadListener through safe calls. On failure the report runs
 * before forwarding, so it happens even if the caller's listener throws.
 */
package com.miui.zeus.mimo.sdk.s

import com.miui.zeus.mimo.sdk.TemplateAd

/**
 * The template ad load listener that [a_2.f] puts in place of the caller's: passes each load
 * callback on to [loadListener] and reports a load failure by [adId].
 */
class d_2(
    private val adId: String?,
    private val loadListener: TemplateAd.TemplateAdLoadListener?
) : TemplateAd.TemplateAdLoadListener {

    override fun onAdLoaded() {
        loadListener?.onAdLoaded()
    }

    override fun onAdLoadFailed(code: Int, message: String?) {
        com.miui.zeus.mimo.sdk.h.a_2.b_2.a().b(adId, code, message)
        loadListener?.onAdLoadFailed(code, message)
    }
}
