/*
 * Ordered bag of params for ads and events. put chains and overwrites in place, keeping the key's
 * first position, and toString prints {k=v, ...}.
 */
package util

/** Named values of an ad or a tracked event, in the order they were put; readable when logged. */
class AdParams {
    private val values = LinkedHashMap<String, Any?>()

    fun put(key: String, value: Any?): AdParams {
        values[key] = value
        return this
    }

    override fun toString(): String = values.toString()

    companion object {
        fun create() = AdParams()
    }
}
