/*
 * One shared Random, so a test can seed it once.
 */
package adsupport

import java.util.Random

object RandomUtil {
    val random = Random()
}
