/*
 * A mutable weighted list of ad entries. add takes the entry's own weight, remove drops the first
 * record whose value is equal, and update replaces every record with a snapshot of another set.
 */
package adsupport

import com.leyun.ads.core.conf.AdChannelGameDTO

/** The ad entries a factory may load, each with its own weight; changed in place. */
class WeightedAdConfig(records: MutableList<Record>) : WeightedAdSet(records) {

    fun size() = records.size

    fun add(entry: AdChannelGameDTO) {
        // The weight comes from the DTO and is 0 when the conf left it out.
        records += Record(entry, entry.weight)
    }

    /** Removes the first record holding [entry]. */
    fun remove(entry: Any?) {
        // Matching uses equals, so of two equal data-class entries only the first is removed.
        records.firstOrNull { it.value() == entry }?.let(records::remove)
    }

    fun clear() = records.clear()

    /** Takes the records of [other] in place of its own. */
    fun update(other: WeightedAdSet) {
        records.clear()
        records += other.list()
    }

    class Weighted {
        class Builder {
            private val records = mutableListOf<Record>()

            fun add(value: Any?, weight: Int) = apply { records += Record(value, weight) }

            fun build() = WeightedAdConfig(records)
        }
    }
}
