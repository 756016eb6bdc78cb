/*
 * Holds a colour as a string, turning Int colours into one with toHexString.
 */
package tv.accedo.one.core.model.components

import app.util.toHexString

data class OneColor(
    val colorValue: String
) {

    constructor(colorValue: Int) : this(colorValue.toHexString())

}
