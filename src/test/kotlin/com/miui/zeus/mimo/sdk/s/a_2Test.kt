/*
 * Checks a_2's f and m through what they cause: what lands in AdRegistry, what reaches the given
 * listeners, tracker and session, and what the stub event bus, MimoCore and q0_2 log. The listener
 * objects append to calls, so each test can assert the exact order in which callbacks ran. f's
 * result is compared element by element with its input, and the listener m returns is driven one
 * callback at a time.
 */
package com.miui.zeus.mimo.sdk.s

import android.app.Activity
import android.widget.FrameLayout
import com.android.ads.internal.MimoCore
import com.miui.zeus.mimo.sdk.TemplateAd
import com.miui.zeus.mimo.sdk.ad.template.TemplateAdImpl
import com.miui.zeus.mimo.sdk.adflow.h_2
import com.miui.zeus.mimo.sdk.adflow.p0_2
import com.miui.zeus.mimo.sdk.adflow.q0_2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import model.AdSetting
import registry.AdRegistry

@RunWith(RobolectricTestRunner::class)
class a_2Test {
    private val calls = mutableListOf<String>()
    /**
     * Id ad-1 and kind 2 show up in every expected event string through the stub accessors.
     */
    private val ad = TemplateAdImpl("ad-1", 2)
    private val listener = object : TemplateAd.TemplateAdLoadListener {
        override fun onAdLoaded() { calls += "loaded" }
        override fun onAdLoadFailed(code: Int, message: String?) { calls += "failed $code $message" }
    }

    private fun events() = ShadowLog.getLogsForTag(com.miui.zeus.mimo.sdk.h.a_2.b_2.TAG).map { it.msg }

    @Test
    fun fPutsTheAdAndWrapsItsLoadListener() {
        // The array holds 0, the ad, null and the load listener; only this shape is expected to be
        // changed.
        val args = a_2.f(null).invoke(arrayOf(0, ad, null, listener))
        assertSame(ad, AdRegistry.get("ad-1"))
        val wrapped = args[3] as d_2
        wrapped.onAdLoaded()
        wrapped.onAdLoadFailed(3, "no fill")
        assertEquals(listOf("loaded", "failed 3 no fill"), calls)
        assertEquals(
            listOf("onEvent AdEvent(adId=ad-1, type=6, kind=2)", "failure adId=ad-1 code=3 message=no fill"),
            events()
        )
    }

    @Test
    fun fLeavesOtherArgsUntouched() {
        // Each array breaks that shape in one way: three elements, a String first, or a String
        // where the ad goes.
        for (args in listOf(arrayOf<Any?>(0, ad, listener), arrayOf("0", ad, null, listener), arrayOf(0, "ad", null, listener))) {
            // The copy is taken before the call, so a change made in place would also fail the
            // comparison.
            val copy = args.copyOf()
            assertArrayEquals(copy, a_2.f(null).invoke(args))
        }
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun mPassesEachCallbackOnAndSendsItsEvent() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val interactions = object : TemplateAd.TemplateAdInteractionListener {
            override fun onAdClick() { calls += "click" }
            override fun onAdShow() { calls += "show" }
            override fun onAdDismissed() { calls += "dismissed" }
            override fun onAdRenderFailed(code: Int, message: String?) { calls += "renderFailed $code" }
        }
        // These overrides do not call super, so the stub's own logging is replaced and these calls
        // appear only in calls.
        val tracker = object : h_2() {
            override fun a() { calls += "tracker a" }
            override fun g() { calls += "tracker g" }
            override fun h() { calls += "tracker h" }
        }
        val session = object : p0_2() {
            override fun a(clicked: Boolean) { calls += "session $clicked" }
        }
        val m = a_2.m(ad, interactions, tracker, FrameLayout(activity), a_2(), session, AdSetting(1), false)
        m.onAdClick()
        m.onAdShow()
        m.onAdDismissed()
        m.onAdRenderFailed(5, "bad")
        assertEquals(
            listOf("click", "tracker g", "session true", "show", "tracker a", "tracker h", "dismissed", "tracker h", "renderFailed 5"),
            calls
        )
        assertEquals(
            listOf(
                "onEvent AdEvent(adId=ad-1, type=8, kind=2)",
                "onEvent AdEvent(adId=ad-1, type=7, kind=2)",
                "onEvent AdEvent(adId=ad-1, type=11, kind=2)",
                "failure adId=ad-1 code=5 message=bad"
            ),
            events()
        )
        // The MimoCore stub logs one line per M0 call, so two lines mean two sessions were handed
        // to it.
        assertEquals(2, ShadowLog.getLogsForTag(MimoCore.TAG).size)
        // Expects the q0_2 call with 1200 and 10000, then b, each logged once by the stub.
        assertEquals(listOf("a 1200 10000", "b"), ShadowLog.getLogsForTag(q0_2.TAG).map { it.msg })
    }
}
