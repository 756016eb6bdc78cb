package util.random

fun createRandom(seed: Int): RandomBase {
    // seed shr 31 gives 0 for a non-negative seed and -1 for a negative one.
    return XorShiftRandom(seed, seed shr 31)
}

fun checkRange(from: Int, until: Int) {
    // Equal bounds form an empty range and throw IllegalArgumentException, as does from > until.
    require(until > from) { outOfRangeMessage(from, until) }
}

fun outOfRangeMessage(from: Any, until: Any): String = "Random range is empty: [$from, $until)."

/** Log base 2, rounded down. */
fun log2(value: Int) = 31 - Integer.numberOfLeadingZeros(value)

/**
 * Returns an `Int` value containing the specified number of the upper bits of this `Int` value.
 * Shifts the original value right (`ushr`) by `32 - bitCount`.
 *
 * If the [bitCount] is zero or negative, returns zero value.
 * If the [bitCount] is 32, returns this value unchanged.
 *
 * @receiver the value to take upper bits from.
 * @param bitCount number of upper bits to take from the receiver value, in the range 0..32.
 */
fun Int.takeUpperBits(bitCount: Int): Int =
    (this ushr (32 - bitCount)) and (-bitCount).shr(31)
