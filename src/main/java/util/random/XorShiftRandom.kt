/*
 * Generates Ints from five xorshift state registers plus a counter that grows by a fixed step on
 * every call. Construction checks the state and then discards 64 outputs, so the first values a
 * caller sees already mix the seeds.
 */
package util.random

import java.io.Serializable

/**
 * A xorshift pseudo-random generator combined with an additive counter.
 */
public class XorShiftRandom(private var x: Int, private var y: Int, private var z: Int, private var w: Int, private var v: Int, private var addend: Int) : RandomBase(),
    Serializable {

    /**
     * Because v is the complement of seed1, either x or v is always non-zero, so the init check
     * passes for any seeds.
     */
    public constructor(seed1: Int, seed2: Int) :
            this(seed1, seed2, 0, 0, seed1.inv(), (seed1 shl 10) xor (seed2 ushr 4))

    init {
        require((x or y or z or w or v) != 0) { "Initial state must have at least one non-zero element." }

        for (i in 0..63)
            nextInt2()
    }

    override fun nextBits(bitCount: Int): Int =
        nextInt2().takeUpperBits(bitCount)

    override fun nextInt2(): Int {
        var t = x
        t = t xor (t ushr 2)
        x = y
        y = z
        z = w
        val v0 = v
        w = v0
        t = t xor (t shl 1) xor v0 xor (v0 shl 4)
        v = t
        addend += 362437
        return t + addend
    }

    companion object
}
