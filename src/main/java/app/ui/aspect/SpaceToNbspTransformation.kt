/*
 * Shows every space as a non-breaking space without changing the underlying text.
 */
package app.ui.aspect

import android.text.method.ReplacementTransformationMethod

class SpaceToNbspTransformation : ReplacementTransformationMethod() {
    override fun getOriginal() = charArrayOf(' ')
    override fun getReplacement() = charArrayOf('\u00A0')
}
