/*
 * Synchronized map from id to ad; a null id is a valid key, and put replaces any earlier ad.
 */
package registry

/** Ads by their id. */
object AdRegistry {
    private val ads = HashMap<String?, Any>()

    @Synchronized
    fun put(adId: String?, ad: Any) {
        ads[adId] = ad
    }

    @Synchronized
    fun get(adId: String?): Any? = ads[adId]
}
