/*
 * Checks AdConfRequester against a local ConfServer. It covers which conf file names are asked for
 * and in what order, how the fetch falls back and reports errors, and how a package name without a
 * dot is filled. It also checks that concurrent callers share one request and which event a
 * skipped click logs. setUp resets the global flags and names that every test depends on.
 */
package ad.factory

import ConfServer
import app.ads.host.AdHostManager
import com.leyun.ads.manager.LeyunAdConfSyncManager
import config.AdPlatform
import config.AppFlags
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import platform.AppHolder

@RunWith(RobolectricTestRunner::class)
class AdConfRequesterTest {
    /**
     * The _v2 naming is asked for first by default; the dots of the package and of the version
     * become underscores, so 1.2.0 appears as 1_2_0.
     */
    private val primary = "/emberco/channel/xiaomi/com_tykj_game_mi_1_2_0_v2.json"
    private val fallback = "/emberco/channel/xiaomi/com_tykj_game_mi_1_2_0.json"

    @Before
    fun setUp() {
        // Robolectric gives each test a fresh Application, so AppHolder is initialised again
        // before anything reads it.
        AppHolder.init(RuntimeEnvironment.getApplication(), AdPlatform.XIAOMI)
        LeyunAdConfSyncManager.setPackageName("com.tykj.game.mi")
        LeyunAdConfSyncManager.setVersionName("1.2.0")
        // Both flags are global; a value left behind by the legacy test would swap the order in
        // the other tests.
        AppFlags.useLegacyConf = false
        AppFlags.forceLegacyConf = false
    }

    private fun fetch(server: ConfServer, base: String = server.baseUrl): Result<String> {
        AppFlags.confBaseUrl = base
        return runBlocking { AdConfRequester.instance.requestAdConfDeduped("banner") }
    }

    @Test
    fun fetchFallsBackToTheOtherNaming() {
        ConfServer(mapOf(fallback to "fallback body")).use { server ->
            assertEquals("fallback body", fetch(server).getOrThrow())
            // Proves the order: the primary gets 404, then the fallback answers.
            assertEquals(listOf(primary, fallback), server.paths)
        }
    }

    @Test
    fun reportClickSkippedTracksOneActionEvent() {
        AdConfRequester.instance.reportClickSkipped("a1", "banner")
        // Reads Robolectric's captured log for the AdHostManager tag; the last entry is the newest
        // line.
        val logged = ShadowLog.getLogsForTag(AdHostManager::class.java.name).map { it.msg }
        assertEquals(
            "trackEvent ad_action_report {result=adId:a1,adType:banner,extra:click:skip(domain-disabled)}",
            logged.last()
        )
    }

    @Test
    fun legacyFlagSwapsNamingsAndBothFailingGivesTheFirstError() {
        AppFlags.forceLegacyConf = true
        // With the legacy flag the plain name goes first and answers 500. The _v2 name then gets
        // 404, and the result keeps the first error.
        ConfServer(emptyMap(), mapOf(fallback to 500)).use { server ->
            assertEquals("HTTP errorCode => 500", fetch(server).exceptionOrNull()?.message)
            assertEquals(listOf(fallback, primary), server.paths)
        }
    }

    @Test
    fun packageWithoutDotIsTakenFromTheApplication() {
        LeyunAdConfSyncManager.setPackageName("nodot")
        ConfServer(emptyMap()).use { server ->
            // Robolectric's package maps to no company, so the path begins "/channel/": a base with
            // its slash would begin it "//", which the JDK's server refuses with 400.
            fetch(server, server.baseUrl.removeSuffix("/"))
            val pkg = RuntimeEnvironment.getApplication().packageName
            assertEquals(pkg, LeyunAdConfSyncManager.get_package_name())
            assertEquals("1.0.0", LeyunAdConfSyncManager.get_version_name())
            assertTrue(server.paths[0].endsWith(pkg.replace(".", "_") + "_1_0_0_v2.json"))
        }
    }

    @Test
    fun concurrentCallersShareOneRequestAndTheNextCallSendsAnother() {
        ConfServer(mapOf(primary to "body")).use { server ->
            AppFlags.confBaseUrl = server.baseUrl
            val results = runBlocking {
                // On the single runBlocking thread both calls start before the request completes,
                // so one in-flight request serves both. The later fetch shows that results are not
                // cached.
                List(2) { async { AdConfRequester.instance.requestAdConfDeduped(null) } }.awaitAll()
            }
            assertEquals(listOf(Result.success("body"), Result.success("body")), results)
            assertEquals(1, server.paths.size)
            fetch(server)
            assertEquals(2, server.paths.size)
        }
    }

    @Test
    fun unmappedCompanyAndChannelAreEmpty() {
        // Names outside the known maps give empty strings.
        assertEquals("", AdConfRequester.instance.mapCompany("acme"))
        assertEquals("", AdConfRequester.instance.mapChannel("acme"))
    }
}
