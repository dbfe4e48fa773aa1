/*
 * Drives VivoReporter's event report under Robolectric and reads what it tracked from the log
 * under AdHostManager's class name. setUp sets the platform to VIVO, a 7-day report window and an
 * install one day old; tests then change the install time or the platform. A first report inside
 * the window is expected to track report, then report:valid, and to save the activation event as
 * escalated. A later report, or one outside the window, ends in report:finished.
 */
package app.vivo

import app.ads.host.AdHostManager
import com.leyun.ads.core.conf.AdControl
import com.leyun.ads.manager.LeyunAdConfSyncManager
import config.AdPlatform
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import platform.AppHolder
import util.AppPrefs

@RunWith(RobolectricTestRunner::class)
class VivoReporterTest {
    private val day = 24 * 3600_000L

    @Before
    fun setUp() {
        AppHolder.init(RuntimeEnvironment.getApplication(), AdPlatform.VIVO)
        // The window is read once, when VivoReporter is first made.
        LeyunAdConfSyncManager.applyRemoteAdControls(AdControl(effectiveDateReport = 7 * day))
        installedAgo(day)
    }

    private fun installedAgo(ms: Long) {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's package info is edited in place, so the app's first install time reads as
        // ms before now.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - ms
    }

    private fun tracked() = ShadowLog.getLogsForTag(AdHostManager::class.java.name).map { it.msg }

    @Test
    fun firstReportInsideTheWindowIsValidAndEscalated() {
        VivoReporter.instance.getEventReport().report()
        assertEquals(
            listOf("trackEvent vivo_report {adAction=report}", "trackEvent vivo_report {adAction=report:valid}"),
            tracked()
        )
        assertEquals(
            setOf(VivoEventType.ACTIVATION.eventName),
            AppPrefs.getInstance().getStringSet("vivo_escalated_events", emptySet())
        )
    }

    @Test
    fun secondReportFinishes() {
        VivoReporter.instance.getEventReport().report()
        VivoReporter.instance.getEventReport().report()
        assertEquals("trackEvent vivo_report {adAction=report:finished}", tracked().last())
    }

    @Test
    fun reportOutsideTheWindowFinishes() {
        // Eight days is past the 7-day window set in setUp.
        installedAgo(8 * day)
        VivoReporter.instance.getEventReport().report()
        assertEquals(
            listOf("trackEvent vivo_report {adAction=report}", "trackEvent vivo_report {adAction=report:finished}"),
            tracked()
        )
    }

    @Test
    fun offVivoNothingIsTracked() {
        // Switching to a platform other than VIVO after setUp is expected to stop all tracking.
        AppHolder.init(RuntimeEnvironment.getApplication(), AdPlatform.XIAOMI)
        VivoReporter.instance.getEventReport().report()
        assertEquals(emptyList<String>(), tracked())
    }
}
