/*
 * Adapts a java.util.Random, supplied by subclasses through getRandom, to RandomBase's nextBits
 * and nextInt2.
 */
package util.random

import java.util.Random

public abstract class JavaRandomBase : RandomBase() {

    abstract fun getRandom(): Random

    override fun nextBits(bitCount: Int): Int =
        getRandom().nextInt().takeUpperBits(bitCount)

    override fun nextInt2(): Int =
        getRandom().nextInt()
}
