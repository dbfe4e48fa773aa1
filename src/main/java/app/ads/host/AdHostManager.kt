/*
 * Event tracking that only logs: each event goes to Logger.info, tagged with the class name, and
 * AdParams renders its params.
 */
package app.ads.host

import util.AdParams
import util.Logger

/** The host's event tracking. */
class AdHostManager private constructor() {

    /** Logs [eventKey] with its [params]. */
    fun trackEvent(eventKey: String, params: AdParams) {
        Logger.info(AdHostManager::class.java.name, "trackEvent $eventKey $params")
    }

    companion object {
        private val instance = AdHostManager()

        fun getInstance() = instance
    }
}
