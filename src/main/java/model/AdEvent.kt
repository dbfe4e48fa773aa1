/*
 * Ad event value; create maps a null adId to an empty id.
 */
package model

/** An ad's event: its id, the event type and the ad's kind. */
data class AdEvent(val adId: String, val type: Int, val kind: Int) {
    companion object {
        fun create(adId: String?, type: Int, kind: Int) = AdEvent(adId ?: "", type, kind)
    }
}
