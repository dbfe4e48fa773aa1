/*
 * Collection helpers; last throws NoSuchElementException on an empty collection.
 */
package adsupport

object CollectionUtil {
    fun forEach(items: Collection<*>, action: (Any?) -> Unit) = items.forEach(action)

    fun last(items: Collection<*>): Any? = items.last()
}
