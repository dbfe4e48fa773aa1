/*
 * Half-open range test: start 50, weight 50 holds 50 through 99.
 */
package ad.factory

/** An item's weight range `[start, start + weight)`. */
class WeightProvider(val start: Int, val weight: Int) {
    fun hit(value: Int) = value >= start && value < start + weight
}
