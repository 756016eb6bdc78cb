/*
 * Gives each thread its own java.util.Random, created on first use, and serves it through the
 * JavaRandomBase adapter.
 */
package util.random

import java.util.Random

class ThreadLocalJavaRandom : JavaRandomBase() {
    val holder = RandomThreadLocal()
    override fun getRandom(): Random = holder.get()

    class RandomThreadLocal : ThreadLocal<Random>() {
        override fun initialValue(): Random {
            return Random()
        }

    }
}
