/*
 * Process-wide switches read at fetch time, so tests reset them and point confBaseUrl at a local
 * server.
 */
package config

/** Switches of the ad conf fetch. */
object AppFlags {
    /** Either flag swaps the two conf file namings: the plain one first, the `_v2` one as fallback. */
    @Volatile var useLegacyConf = false
    @Volatile var forceLegacyConf = false

    /** Base URL of the conf host. */
    @Volatile var confBaseUrl = "https://conf.example/"
}
