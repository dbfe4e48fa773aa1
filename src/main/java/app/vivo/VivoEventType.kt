/*
 * Events for VivoReporter, each with the name it reports.
 */
package app.vivo

/** Events reported to vivo. */
enum class VivoEventType(val eventName: String) {
    ACTIVATION("activation")
}
