/*
 * Exposes RandomSource as one shared value for this package.
 */
package random

import util.RandomSource

object Random {
    val source = RandomSource
}
