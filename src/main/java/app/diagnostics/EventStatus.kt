/*
 * Diagnostics outcome; value gives its lowercase string form.
 */
package app.diagnostics

/** Outcome of a diagnostics event. */
enum class EventStatus(private val value: String) {
    SUCCESS("success"),
    FAILURE("failure");

    fun value() = value
}
