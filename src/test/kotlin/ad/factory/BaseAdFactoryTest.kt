/*
 * Exercises BaseAdFactory through a banner-only subclass. It covers the waterfall and ad list
 * built from a given list, from a synced snapshot or from the conf ConfServer serves. It also
 * covers lookups by id, params per entry, the show and load intervals with the combo bypass, the
 * load backoff, the single replenish wait, containers by style and weighted picking. setUp
 * reapplies a backoff of [3, 5000] because LeyunAdConfSyncManager is a global object whose
 * AdControl some tests replace.
 */
package ad.factory

import ConfServer
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.ads.host.AdType
import app.ads.host.ViewIds
import adsupport.RandomUtil
import com.leyun.ads.core.conf.AdChannelGameDTO
import com.leyun.ads.core.conf.AdControl
import com.leyun.ads.core.conf.LeyunAdNetworkConf
import com.leyun.ads.manager.LeyunAdConfSyncManager
import config.AdPlatform
import config.AppFlags
import java.io.File
import java.util.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.AppHolder

@RunWith(RobolectricTestRunner::class)
class BaseAdFactoryTest {
    /** A library caller's factory: banners only; counts its preloads. */
    class BannerFactory : BaseAdFactory() {
        var prepared = 0
        val applied get() = configApplied
        override fun getSupportedAdTypes() = arrayOf(AdType.BANNER)
        /**
         * Counts calls so tests can tell whether the factory prepared after its fetch.
         */
        override suspend fun prepareActivity(activity: Activity) {
            prepared++
        }
    }

    private val primary = "/emberco/channel/xiaomi/com_tykj_game_mi_1_2_0_v2.json"
    /**
     * The same conf file the server hands out, read as text so one test can edit it.
     */
    private val confText = File("stubs/conf$primary").readText()
    /**
     * Positional arguments: id, adType code, weight 1; "video" has no AdType, so the banner
     * factory drops it.
     */
    private val banner = AdChannelGameDTO("b1", "banner", 1)
    private val video = AdChannelGameDTO("v1", "video", 1)
    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh factory.
     */
    private val factory = BannerFactory()

    @Before
    fun setUp() {
        AppHolder.init(RuntimeEnvironment.getApplication(), AdPlatform.XIAOMI)
        LeyunAdConfSyncManager.setPackageName("com.tykj.game.mi")
        LeyunAdConfSyncManager.setVersionName("1.2.0")
        // A streak cap of 3 and a base of 5,000 ms, traced in the backoff test below.
        LeyunAdConfSyncManager.applyRemoteAdControls(AdControl(loadFailBackoff = listOf(3, 5000)))
    }

    private fun ids(factory: BaseAdFactory) = factory.getAdList().map { (it.value() as AdChannelGameDTO).id }

    /**
     * Work posted to the main looper does not run under Robolectric until the looper is idled, and
     * the fetch runs over a real socket. So the loop alternates idling with short sleeps until
     * done holds, failing after ten seconds.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * setup drives the activity through to resumed, so its content view can hold containers.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun updateAdConfigsBuildsTheWaterfallThenFetchesTheConfAndPrepares() {
        ConfServer(mapOf(primary to confText)).use { server ->
            AppFlags.confBaseUrl = server.baseUrl
            // The unsupported video entry is filtered out before the waterfall, and configApplied
            // is already true on return, before the fetch finishes.
            factory.updateAdConfigs(activity(), listOf(banner, video))
            assertEquals(listOf(banner), factory.adWaterfall!!.list().map { it.value() })
            assertTrue(factory.applied)
            idleUntil { factory.prepared == 1 }
            // After preparing, the list holds exactly the conf file's two banner entries.
            assertEquals(listOf("banner-1", "banner-2"), ids(factory))

            factory.updateAdConfigs(activity(), listOf(banner))
            assertFalse(factory.applied)
        }
    }

    @Test
    fun controlPreloadAdOneFetchesWithoutPreloading() {
        // Relies on the conf text spelling "controlPreloadAd": 0 exactly; otherwise replace
        // changes nothing.
        val conf = confText.replace("\"controlPreloadAd\": 0", "\"controlPreloadAd\": 1")
        ConfServer(mapOf(primary to conf)).use { server ->
            AppFlags.confBaseUrl = server.baseUrl
            factory.updateAdConfigs(activity(), listOf(banner))
            idleUntil { factory.adConfig.size() == 2 }
            // The conf still fills the list, but with the control at 1 prepareActivity is not
            // called.
            assertEquals(0, factory.prepared)
        }
    }

    @Test
    fun updateRemoteAdCofTakesTheSupportedEntriesAndTheAdControl() {
        ConfServer(mapOf(primary to confText)).use { server ->
            AppFlags.confBaseUrl = server.baseUrl
            // updateRemoteAdCof suspends until the conf is fetched and applied, so no idling is
            // needed.
            runBlocking { factory.updateRemoteAdCof() }
            assertEquals(listOf("banner-1", "banner-2"), ids(factory))
            assertArrayEquals(intArrayOf(3, 5000), LeyunAdConfSyncManager.obtainLoadFailBackoff())
        }
    }

    @Test
    fun failedFetchIsTriedTwiceThenTheConfigIsCleared() {
        factory.addAd(banner)
        ConfServer(emptyMap()).use { server ->
            AppFlags.confBaseUrl = server.baseUrl
            runBlocking { factory.updateRemoteAdCof() }
            // Every path gets 404; two attempts, each trying both namings, make four requests.
            assertEquals(4, server.paths.size)
            // The failed fetch clears the config, dropping the b1 entry added above.
            assertEquals(0, factory.adConfig.size())
        }
    }

    @Test
    fun emptyChannelListClearsAndUnsupportedOnlyKeepsTheConfig() {
        factory.addAd(banner)
        // A conf holding only an unsupported entry keeps the existing config, while an empty list
        // clears it.
        factory.applyRemoteConfig(LeyunAdNetworkConf(LeyunAdNetworkConf.Data(listOf(video))))
        assertEquals(listOf("b1"), ids(factory))
        factory.applyRemoteConfig(LeyunAdNetworkConf(LeyunAdNetworkConf.Data(emptyList())))
        assertEquals(0, factory.adConfig.size())
    }

    @Test
    fun applySyncedSnapshotTakesTheSupportedEntries() {
        // Filters like updateAdConfigs but without any fetch, and marks the config applied.
        factory.applySyncedSnapshot(listOf(banner, video))
        assertEquals(listOf(banner), factory.adWaterfall!!.list().map { it.value() })
        assertEquals(listOf("b1"), ids(factory))
        assertTrue(factory.applied)
    }

    @Test
    fun entriesAreFoundPolledOnceAndRemoved() {
        val other = AdChannelGameDTO("b2", "banner", 1)
        factory.addAd(banner)
        factory.addAd(other)
        // findAdById returns the stored instance and leaves it in place; pollAdById removes it, so
        // a second poll gives null.
        assertSame(other, factory.findAdById("b2"))
        assertSame(other, factory.pollAdById("b2"))
        assertNull(factory.pollAdById("b2"))
        factory.removeAd(banner)
        assertEquals(0, factory.getAdList().size)

        val seen = mutableSetOf<String>()
        // The first sight of a placement records it and the second is a repeat; an empty placement
        // is never a repeat, even the second time.
        assertFalse(factory.isRepeatedPlacement(seen, "p1", "f"))
        assertTrue(factory.isRepeatedPlacement(seen, "p1", "f"))
        assertFalse(factory.isRepeatedPlacement(seen, "", "f"))
        assertFalse(factory.isRepeatedPlacement(seen, "", "f"))
    }

    @Test
    fun createAdParamsCarriesTheEntryAndRejectsUnsupportedTypes() {
        // Positional arguments: weight 1, adStyle 7, misTouch 1. Style 7 has no AdStyle, so it
        // becomes MULTI_STYLE, and the entry's own group 2 is used.
        val entry = AdChannelGameDTO("b2", "banner", 1, 7, 1, isMisJudge = true, clickStrategyGroup = 2)
        assertEquals(
            "{ad_placement_id=b2, adType=BANNER, adStyle=MULTI_STYLE, adClickStrategyGroup=2, misTouch=1, misJudge=true, adDownLoad=false}",
            factory.createAdParams(entry).toString()
        )
        // The banner entry has no group of its own, so the AdControl's 4 is used.
        LeyunAdConfSyncManager.applyRemoteAdControls(AdControl(clickStrategyGroup = 4))
        assertEquals(4, LeyunAdConfSyncManager.resolveClickStrategyGroup(banner))
        // An entry whose type the factory does not support is rejected with an exception.
        assertThrows(RuntimeException::class.java) { factory.createAdParams(video) }
    }

    @Test
    fun showIsThrottledInsideTheInterval() {
        // Intervals are passed as lambdas; with no show recorded, the check passes.
        assertTrue(factory.checkIntervalTime { 60_000 })
        factory.lastShowTime.set(System.currentTimeMillis())
        assertFalse(factory.checkIntervalTime { 60_000 })
        // The last show was 2,000 ms ago against a 1,000 ms interval, so the show is allowed.
        factory.lastShowTime.set(System.currentTimeMillis() - 2_000)
        assertTrue(factory.checkIntervalTime { 1_000 })
    }

    @Test
    fun comboBypassPassesBothChecksUnlessComboRespectsInterval() {
        // A show and a load both happened just now, so without the bypass both 60 s checks would
        // fail.
        factory.lastShowTime.set(System.currentTimeMillis())
        factory.recordLoadTimestamp()
        factory.comboBypass.set(true)
        assertTrue(factory.checkIntervalTime { 60_000 })
        assertTrue(factory.checkLoadIntervalTime { 60_000 })
        // With comboRespectInterval at 1 the bypass keeps the intervals; this AdControl also drops
        // the backoff.
        LeyunAdConfSyncManager.applyRemoteAdControls(AdControl(comboRespectInterval = 1))
        assertFalse(factory.checkIntervalTime { 60_000 })
        assertFalse(factory.checkLoadIntervalTime { 60_000 })
    }

    @Test
    fun emptyLoadWindowsGrowTheBackoffOnXiaomiOnly() {
        // Each window opens, records a load time and closes without markLoadRequested, so it
        // counts as empty.
        val backoffs = List(4) {
            factory.onLoadStart()
            factory.recordLoadTimestamp()
            factory.onLoadFinished()
            factory.getLoadBackoff()
        }
        // The backoff is the base times the empty streak, capped at 3: 5,000, 10,000, 15,000, then
        // still 15,000.
        assertEquals(listOf(5000L, 10000L, 15000L, 15000L), backoffs)
        // With a 15,000 ms backoff in place, the cooldown for a 30,000 ms delay exceeds 40,000.
        assertTrue(factory.computeCooldownDelay(30_000) > 40_000)
        AppHolder.init(RuntimeEnvironment.getApplication(), AdPlatform.VIVO)
        assertEquals(0L, factory.getLoadBackoff())

        AppHolder.init(RuntimeEnvironment.getApplication(), AdPlatform.XIAOMIMIG)
        factory.onLoadStart()
        factory.recordLoadTimestamp()
        // This window did request a load, and the backoff reads 0 under XIAOMIMIG.
        factory.markLoadRequested()
        factory.onLoadFinished()
        assertEquals(0L, factory.getLoadBackoff())
    }

    @Test
    fun claimedWindowPassesAndAnIntervalOfZeroPasses() {
        factory.onLoadStart()
        factory.recordLoadTimestamp()
        // While the window is open, the load it just recorded does not throttle itself.
        assertTrue(factory.checkLoadIntervalTime { 60_000 })
        factory.onLoadFinished()
        // Once the window is closed, that load blocks a 60 s interval, but an interval of 0 still
        // passes.
        assertFalse(factory.checkLoadIntervalTime { 60_000 })
        assertTrue(factory.checkLoadIntervalTime { 0 })
    }

    @Test
    fun oneReplenishWaitAtATime() = runBlocking {
        factory.recordLoadTimestamp()
        // runBlocking runs on one thread, so the async block only starts at yield, and the first
        // call then suspends in its 1,000 ms wait.
        val first = async { factory.scheduleReplenish(1_000) }
        yield()
        // A second call while a wait is pending is refused at once.
        assertFalse(factory.scheduleReplenish(1_000))
        assertTrue(first.await())
    }

    @Test
    fun containersByStyleAreMadeOnceAndFoundAgain() {
        val activity = activity()
        // Style 2 gives the top banner container, 3 the top full one and 1 the default one.
        val topBanner = BaseAdFactory.getContainerForStyle(activity, 2)
        assertSame(activity.findViewById<FrameLayout>(ViewIds.topBannerContainer), topBanner)
        assertSame(activity.findViewById<FrameLayout>(ViewIds.topFullContainer), BaseAdFactory.getContainerForStyle(activity, 3))
        assertSame(activity.findViewById<FrameLayout>(ViewIds.defaultContainer), BaseAdFactory.getContainerForStyle(activity, 1))
        // The lookups made one container per ViewIds id, five in all, and return the same ones
        // when asked again.
        assertEquals(5, activity.findViewById<FrameLayout>(android.R.id.content)!!.childCount)

        val view = View(activity).also { topBanner!!.addView(it) }
        val lp = FrameLayout.LayoutParams(10, 10)
        // After a global layout pass the view carries exactly the given LayoutParams instance.
        BaseAdFactory.addLayoutListener(activity, view, lp)
        view.viewTreeObserver.dispatchOnGlobalLayout()
        assertSame(lp, view.layoutParams)
    }

    @Test
    fun pickWeightedTakesTheItemWhoseRangeHoldsTheRandomValue() {
        assertNull(BaseAdFactory.pickWeighted(emptyList<String>()) { WeightProvider(0, 1) })
        // Zero-width ranges never hit, so the last item is returned.
        assertEquals("b", BaseAdFactory.pickWeighted(listOf("a", "b")) { WeightProvider(0, 0) })
        val finder = WeightFinder { if (it == "a") WeightProvider(0, 50) else WeightProvider(50, 50) }
        // Seeding both the shared Random and a fresh Random(7) lets the test predict the single
        // nextInt(100) draw: below 50 falls in a's range [0, 50), otherwise in b's range [50,
        // 100).
        RandomUtil.random.setSeed(7)
        val expected = if (Random(7).nextInt(100) < 50) "a" else "b"
        assertEquals(expected, BaseAdFactory.pickWeighted(listOf("a", "b"), finder))
    }
}
