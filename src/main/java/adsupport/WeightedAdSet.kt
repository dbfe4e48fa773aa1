/*
 * Ordered weighted records shared with WeightedAdConfig. list returns a copy, so callers cannot
 * change the records through it.
 */
package adsupport

/** Entries with weights, in the order they were added. */
open class WeightedAdSet(protected val records: MutableList<Record>) {

    /** One entry and its weight. */
    class Record(private val value: Any?, val weight: Int) {
        fun value(): Any? = value
    }

    fun list(): List<Record> = records.toList()

    class Weighted {
        class Builder {
            private val records = mutableListOf<Record>()

            fun add(value: Any?, weight: Int) = apply { records += Record(value, weight) }

            fun build() = WeightedAdSet(records)
        }
    }
}
