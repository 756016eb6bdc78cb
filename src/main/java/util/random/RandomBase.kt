package util.random

import java.io.Serializable

public abstract class RandomBase {

    /**
     * Returns an `Int` number from this Random instance containing the specified number of right-most random bits.
     * @param bitCount number of random bits in the number returned, in the range `0..32`
     * @return An `Int` number with up to 32 random bits in the rightmost position.
     */
    abstract fun nextBits(bitCount: Int): Int

    /** Returns the next pseudorandom number that is drawn from this random number generator's sequence.*/
    abstract fun nextInt2(): Int

    /**
     * Returns a pseudorandom, uniformly distributed value from [from] (inclusive) to [until] (exclusive).
     */
    open fun nextIntInRange(from: Int, until: Int): Int {
        checkRange(from, until)

        // The subtraction can overflow. Ranges wider than Int.MAX_VALUE give n <= 0, for example
        // from = -2, until = Int.MAX_VALUE.
        val n = until - from

        // A range of exactly 2^31 overflows to Int.MIN_VALUE, and that case is still handled here.
        return if ((n > 0) || (n == Int.MIN_VALUE)) {
            // Int.MIN_VALUE passes this test because -Int.MIN_VALUE == Int.MIN_VALUE, and log2
            // then gives 31 bits.
            if ((n and -n) == n) {  // n is a power of 2
                from + nextBits(log2(n))
            } else {
                var bits: Int
                var value: Int
                do {
                    // Dropping the sign bit leaves a non-negative 31-bit value.
                    bits = nextInt2().ushr(1)
                    value = bits % n
                } while (bits - value + (n - 1) < 0)
                from + value
            }
        } else {
            // The range covers more than half of all Ints, so each draw is accepted with
            // probability above one half.
            var rn: Int
            do {
                rn = nextInt2()
            } while (from > rn || rn >= until)

            rn
        }
    }

    /** Default pseudo-random number generator, delegating to the platform generator. */
    public companion object Default : RandomBase(), Serializable {
        /** Platform pseudo-random number generator that backs [Default]. */
        private val Platform: RandomBase = J6.b_2.a.b()

        override fun nextBits(bitCount: Int): Int = Platform.nextBits(bitCount)
        override fun nextInt2(): Int = Platform.nextInt2()
        /**
         * All three calls delegate, so any range logic the platform generator overrides is used
         * too.
         */
        override fun nextIntInRange(from: Int, until: Int): Int = Platform.nextIntInRange(from, until)
    }
}
