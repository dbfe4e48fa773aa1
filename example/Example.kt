/*
 * Runs the library end to end in one Robolectric test and prints each result. It first gives the
 * app manifest meta-data and an install time. It then registers the Application with AppHolder and
 * sets the package and version names that the conf path is built from, all before the first fetch.
 * Next it serves the files under stubs/conf from a ConfServer, fetches the banner conf and fills a
 * banner-only factory. Last it drives DiagnosticsReporter, VivoReporter and a template ad's
 * listeners.
 */
import ad.factory.AdConfRequester
import ad.factory.BaseAdFactory
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import app.ads.host.AdType
import app.diagnostics.DiagnosticsReporter
import app.diagnostics.EventStatus
import app.vivo.VivoReporter
import com.leyun.ads.core.conf.AdChannelGameDTO
import com.leyun.ads.manager.LeyunAdConfSyncManager
import com.miui.zeus.mimo.sdk.TemplateAd
import com.miui.zeus.mimo.sdk.ad.template.TemplateAdImpl
import com.miui.zeus.mimo.sdk.adflow.h_2
import com.miui.zeus.mimo.sdk.adflow.p0_2
import com.miui.zeus.mimo.sdk.s.a_2
import config.AdPlatform
import config.AppFlags
import java.io.File
import kotlinx.coroutines.runBlocking
import model.AdSetting
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import platform.AppHolder
import util.AppPrefs

/** The host app's part, under Robolectric: run with `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Supports banners only, so conf entries of any other type are dropped.
     */
    class BannerFactory : BaseAdFactory() {
        override var adType = AdType.BANNER
        override fun getSupportedAdTypes() = arrayOf(AdType.BANNER)
    }

    @Test
    fun run() {
        // Sends android.util.Log output, and so every Logger line, to stdout.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's mutable package info lets the test set the meta-data and install time that
        // the app reads back later.
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // readPlatformConfWithKey turns any meta-data value into a string: APP_ID gives "1001" and
        // CHANNEL_ID gives "7".
        packageInfo.applicationInfo!!.metaData = Bundle().apply { putInt("APP_ID", 1001); putLong("CHANNEL_ID", 7L) }
        packageInfo.firstInstallTime = System.currentTimeMillis()
        // Must come first: AppHolder's fields are lateinit, so an earlier getApplication throws.
        AppHolder.init(app, AdPlatform.VIVO)
        LeyunAdConfSyncManager.setPackageName("com.tykj.game.mi")
        LeyunAdConfSyncManager.setVersionName("1.2.0")
        val root = File("stubs/conf")
        // Each key is the file's path under the root with a leading slash, which is exactly the
        // request path ConfServer matches.
        val files = root.walk().filter { it.isFile }.associate { "/" + it.relativeTo(root).path to it.readText() }
        ConfServer(files).use { server ->
            AppFlags.confBaseUrl = server.baseUrl
            // The fetch returns a Result, so getOrThrow below rethrows a failed fetch.
            val body = runBlocking { AdConfRequester.instance.requestAdConfDeduped("banner") }
            println("appId=${AdConfRequester.appId} channelId=${AdConfRequester.channelId}")
            println("conf body: ${body.getOrThrow()}")
            AdConfRequester.instance.reportClickSkipped("banner-1", "banner")

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val factory = BannerFactory()
            factory.updateAdConfigs(activity, listOf(AdChannelGameDTO("banner-0", "banner", 1)))
            // updateAdConfigs finishes its fetch later; this call suspends until the conf is
            // applied, so getAdList on the next line is already filled.
            runBlocking { factory.updateRemoteAdCof() }
            // Entries are stored untyped, so each one is cast back to AdChannelGameDTO.
            factory.getAdList().forEach { println("adConfig entry: ${factory.createAdParams(it.value() as AdChannelGameDTO)}") }
            println("container for style 2: ${BaseAdFactory.getContainerForStyle(activity, 2)}")
            // Runs the work the factory posted to the main looper before the server closes.
            shadowOf(Looper.getMainLooper()).idle()
        }

        DiagnosticsReporter.init(app, "https://diag.example/", "key", true)
        DiagnosticsReporter.logEvent("banner", "load", EventStatus.SUCCESS, mapOf("id" to "banner-1"))
        // Idles the reporter's own looper so that its posted work runs before the queue size is
        // read.
        shadowOf(DiagnosticsReporter.handler!!.looper).idle()
        println("diagnostics queued: ${DiagnosticsReporter.pendingEvents.size}")

        VivoReporter.instance.getEventReport().report()
        println("vivo escalated: ${AppPrefs.getInstance().getStringSet("vivo_escalated_events", emptySet())}")

        val ad = TemplateAdImpl("banner-1", 2)
        val loadListener = object : TemplateAd.TemplateAdLoadListener {
            override fun onAdLoaded() = println("template ad loaded")
            override fun onAdLoadFailed(code: Int, message: String?) = println("template ad failed $code $message")
        }
        val args = a_2.f(null).invoke(arrayOf(0, ad, null, loadListener))
        (args[3] as TemplateAd.TemplateAdLoadListener).onAdLoaded()
        val interactions = object : TemplateAd.TemplateAdInteractionListener {
            override fun onAdClick() = println("template ad clicked")
            override fun onAdShow() = println("template ad shown")
            override fun onAdDismissed() = println("template ad dismissed")
            override fun onAdRenderFailed(code: Int, message: String?) = println("template ad render failed $code")
        }
        val m = a_2.m(ad, interactions, h_2(), android.widget.FrameLayout(app), a_2(), p0_2(), AdSetting(0), false)
        m.onAdShow()
        m.onAdClick()
        m.onAdDismissed()
    }
}
