/*
 * Checks the DiagnosticsReporter object under Robolectric. Init takes effect only once. Twenty
 * events trigger a flush, and when that upload fails the events are kept and a backoff starts.
 * Invalid or early events are dropped, backoff has a cap and the queue holds at most 2000. Tests
 * set the object's fields directly, so setUp must reset every one of them first.
 */
package app.diagnostics

import android.os.SystemClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsReporterTest {
    private val reporter = DiagnosticsReporter

    /** The reporter is an object: each test starts it uninitialised, with nothing queued. */
    @Before
    fun setUp() {
        // If initialized stayed true, init would return early and keep the previous test's URL,
        // key and handler, as the second init in the first test shows.
        reporter.initialized = false
        reporter.handler = null
        reporter.enabled = true
        reporter.reportedFailure = false
        reporter.pendingEvents.clear()
        reporter.retryCount = 0
        // A deadline of 0 is already past, so no test starts inside a backoff window.
        reporter.retryDeadline = 0L
    }

    /**
     * The base URL ends with a slash, which the first test expects init to strip before storing
     * it.
     */
    private fun init() = reporter.init(RuntimeEnvironment.getApplication(), "https://diag.test/", "key", true)

    /**
     * Runs every task already due on the reporter's looper. The handler!! throws unless init has
     * run, and tasks scheduled for later stay queued.
     */
    private fun idle() = shadowOf(reporter.handler!!.looper).idle()

    @Test
    fun initSetsItsFieldsOnceAndStartsTheHandler() {
        init()
        reporter.init(RuntimeEnvironment.getApplication(), "https://other.test/", "other", false)
        assertEquals("https://diag.test", reporter.baseUrl)
        assertEquals("key", reporter.appKey)
        assertTrue(reporter.enabled)
        assertSame(RuntimeEnvironment.getApplication(), reporter.appContext)
        assertTrue(reporter.handler!!.looper.thread.isAlive)
        idle()
        // After the due tasks run, the next one is expected exactly 30,000 ms of uptime ahead,
        // since idle() does not move the clock.
        val flushAt = shadowOf(reporter.handler!!.looper).nextScheduledTaskTime.toMillis()
        assertEquals(SystemClock.uptimeMillis() + 30_000, flushAt)
    }

    @Test
    fun twentyEventsFlushAndTheFailedUploadKeepsThemAndBacksOff() {
        init()
        repeat(20) { reporter.logEvent("ads", "load", EventStatus.FAILURE, mapOf("n" to it)) }
        // retryDeadline is wall-clock time, not uptime, so the reference is read before idle runs
        // the flush.
        val before = System.currentTimeMillis()
        idle()
        assertEquals(20, reporter.pendingEvents.size)
        assertEquals(1, reporter.retryCount)
        // The upload fails, so all 20 events stay queued and the first retry is about 60,000 ms
        // away, with 1,000 ms allowed either side.
        assertTrue(reporter.retryDeadline - before in 59_000..61_000)
    }

    @Test
    fun emptyComponentDisabledReporterAndBeforeInitQueueNothing() {
        reporter.logEvent("ads", "load", EventStatus.SUCCESS, null)
        assertTrue(reporter.reportedFailure)
        init()
        reporter.logEvent("", "load", EventStatus.SUCCESS, null)
        reporter.enabled = false
        reporter.logEvent("ads", "load", EventStatus.SUCCESS, null)
        idle()
        assertEquals(0, reporter.pendingEvents.size)
    }

    @Test
    fun backoffIsCappedAtFiveMinutes() {
        reporter.pendingEvents += JSONObject()
        reporter.retryCount = 3
        val before = System.currentTimeMillis()
        reporter.flushEvents()
        assertEquals(4, reporter.retryCount)
        assertTrue(reporter.retryDeadline - before in 299_000..301_000)
    }

    @Test
    fun queueDropsTheOldestPastTwoThousand() {
        // A deadline that never passes keeps flushes from emptying the queue while it fills.
        reporter.retryDeadline = Long.MAX_VALUE
        repeat(2001) { reporter.enqueueEvent("ads", EventStatus.SUCCESS, null, JSONObject().put("n", it)) }
        assertEquals(2000, reporter.pendingEvents.size)
        // n runs from 0 to 2000; the oldest event, n = 0, is dropped, so the head holds n = 1.
        assertEquals(1, reporter.pendingEvents.first().getInt("n"))
    }
}
