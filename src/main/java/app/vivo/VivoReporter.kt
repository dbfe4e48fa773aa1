/*
 * Reports a one-time activation event for apps running on the VIVO or VIVOSUB ad platform.
 * VivoReporter is a lazily created singleton whose MainScope runs the report coroutines. It builds
 * one EffectiveDateEvent when constructed and hands it out through getEventReport. Calling
 * report() on that event checks the platform, tracks host analytics events, and reaches the base
 * report only if the install is still inside the effective window and the event is not yet in the
 * persisted escalated set, which is updated before the send. Construction also stores a random
 * UUID under vivo_uuid the first time one is missing.
 */
package app.vivo

import app.ads.host.AdHostManager
import com.leyun.ads.manager.LeyunAdConfSyncManager
import config.AdPlatform
import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import platform.AppHolder
import util.AdParams
import util.AppPrefs
import util.Logger
import kotlin.coroutines.CoroutineContext

// 事件上报类，当前包含激活事件上报
class VivoReporter : CoroutineScope {

    /**
     * Base for platform-gated events; the coroutines launched here run in the outer VivoReporter's
     * scope, so the class must be inner to reach it.
     */
    abstract inner class BaseEventReport(val eventName: String) {

        /**
         * Reset to false on every failure path of report; no line here sets it to true.
         */
        var reported = false

        open fun isVivo():Boolean{
            return AppHolder.queryAdPlatform() === AdPlatform.VIVO
        }

        open fun isVivoSub():Boolean{
            return AppHolder.queryAdPlatform() === AdPlatform.VIVOSUB
        }

        /**
         * Returns at once, with no coroutine and no listener call, unless the platform is VIVO or
         * VIVOSUB; the result arrives later on the main dispatcher, after this method has
         * returned.
         */
        open fun report(fail: FailListener?) {
            if (!isVivo() && !isVivoSub()){
                Logger.warn(VivoReporter::class.java.name, "is not vivo or vivoSub")
                return
            }
            this@VivoReporter.launch {
                val result = reportSuspend(eventName)
                // With reportSuspend as written, each call ends in the else branch, so fail is
                // invoked every time.
                if (result != null) {
                    if (result.isSuccess) {
                        Logger.warn(VivoReporter::class.java.name, "${eventName}onSuccess VivoReport failed")
                        reported = false
                        fail?.onFailed()
                    }
                    if (result.exceptionOrNull() != null) {
                        Logger.warn(VivoReporter::class.java.name, "${eventName}onFailure VivoReport failed")
                        reported = false
                        fail?.onFailed()
                    }
                } else {
                    Logger.warn(VivoReporter::class.java.name, "${eventName}onFailure VivoReport failed")
                    reported = false
                    fail?.onFailed()
                }
            }
        }

        // No request is sent; the result is always null.
        suspend fun reportSuspend(eventName: String): Result<Any>? {
            return null
        }

    }

    /**
     * Adds a once-per-install guard on top of the base report, kept as a string set in AppPrefs
     * keyed by event name.
     */
    abstract inner class EscalatableEventReport(eventName: String): BaseEventReport(eventName = eventName) {
        open fun isNotEscalated():Boolean{
            // An empty default means a fresh install reports every event name as not escalated.
            val set = AppPrefs.getInstance().getStringSet("vivo_escalated_events", LinkedHashSet<String>())
            return !set.contains(eventName)
        }

        /**
         * This no-argument overload is the entry point; it calls the base report(fail) only on the
         * first valid attempt.
         */
        open fun report() {
            if (!isVivo() && !isVivoSub()){
                Logger.warn(VivoReporter::class.java.name, "is not vivo or vivoSub")
                return
            }
            // Tracked on every call that passes the platform check, whether or not anything is
            // sent.
            AdHostManager.getInstance().trackEvent("vivo_report", AdParams().also {
                it.put("adAction", "report")
            })
            // In EffectiveDateEvent this also requires the install age to be inside the window, so
            // an expired window takes the report:finished branch.
            if (isNotEscalated()) {
                Logger.info(VivoReporter::class.java.name, "SoleEventAction \uff1a ${eventName}")
                // Marked before the send, so a later call goes to report:finished whatever the
                // send's outcome.
                markEscalated()
                AdHostManager.getInstance().trackEvent("vivo_report", AdParams().also {
                    it.put("adAction", "report:valid")
                })

                // The listener ignores failures, so nothing retries and nothing clears the
                // escalated mark.
                super.report(object : FailListener {
                    override fun onFailed() {
                    }
                })
            } else {
                // Also reached on every repeat call after the first valid one.
                AdHostManager.getInstance().trackEvent("vivo_report", AdParams().also {
                    it.put("adAction", "report:finished")
                })
            }
        }

        /**
         * Read, add, write back; adding a name already present leaves the set unchanged.
         */
        open fun markEscalated() {
            val set = AppPrefs.getInstance().getStringSet("vivo_escalated_events", LinkedHashSet<String>())
            set.add(eventName)
            AppPrefs.getInstance().putStringSet("vivo_escalated_events", set)
        }
    }

    /**
     * Limits reporting to a time window measured from install.
     */
    inner class EffectiveDateEvent(
        eventName: String,
        val effectiveDateMs: Long
    ) : EscalatableEventReport(eventName) {

        override fun isNotEscalated(): Boolean {
            Logger.info(VivoReporter::class.java.name, "effectiveDate(ms) = $effectiveDateMs")
            // Example: window 86_400_000 ms, installed 7_200_000 ms ago, gives 7_200_000 <
            // 86_400_000, so the escalated set decides; a zero or negative window always gives
            // false, and the set is not read then.
            return System.currentTimeMillis() - AppPrefs.installTime() < effectiveDateMs && super.isNotEscalated()
        }
    }

    /**
     * MainScope dispatches on the main thread, so every launch from the inner classes runs there.
     */
    val scope: CoroutineScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * The window is read once, here; later changes from the conf sync manager do not reach this
     * object.
     */
    private val eventReport =
        EffectiveDateEvent(VivoEventType.ACTIVATION.eventName, LeyunAdConfSyncManager.getInstance().obtainEffectiveDateReport()) // 生效日期

    fun getEventReport(): EffectiveDateEvent {
        return eventReport
    }

    companion object {
        /**
         * Synchronized lazy init means concurrent first callers get the same single instance.
         */
        val instance: VivoReporter by lazy<VivoReporter>(LazyThreadSafetyMode.SYNCHRONIZED) { VivoReporter() }
    }

    /**
     * Runs after eventReport has been built, because Kotlin initializes properties and init blocks
     * in declaration order.
     */
    init {
        val vivoUuid = AppPrefs.getInstance().getString("vivo_uuid", "")
        Logger.info(VivoReporter::class.java.name, "vivo uuid:$vivoUuid")
        // Generated only when none is stored, so the value stays the same across launches once
        // written.
        if (vivoUuid.isEmpty()) {
            val uuid = UUID.randomUUID().toString()
            AppPrefs.getInstance().putString("vivo_uuid", uuid)
            Logger.info(VivoReporter::class.java.name, "save vivo uuid:$uuid")
        }
    }

    /**
     * Called from the main-dispatcher coroutine when a report fails.
     */
    interface FailListener {
        fun onFailed()
    }

}
