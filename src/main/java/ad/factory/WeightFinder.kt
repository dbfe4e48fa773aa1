/*
 * Maps an item to its weight range for weighted picking.
 */
package ad.factory

/** Gives each item of [BaseAdFactory.pickWeighted] its weight range; the caller's. */
fun interface WeightFinder {
    fun find(item: Any?): WeightProvider
}
