/*
 * Adds rounding extensions on Float and Double that throw IllegalArgumentException for NaN and
 * otherwise return Math.round of the value.
 */
package app.math

fun Float.roundToInt(): Int {

    if (isNaN()) {
        throw IllegalArgumentException("Cannot round NaN value.")
    } else {
        // Math.round rounds halves upward, so 2.5f gives 3 and -2.5f gives -2.
        return Math.round(this)
    }
}

fun Double.roundToLong(): Long {

    if (this.isNaN()) {
        throw IllegalArgumentException("Cannot round NaN value.")
    } else {
        return Math.round(this)
    }
}
