/*
 * Function object that adds the orgHash and apiHash values from the view model's actionBinder to a
 * JSON object being built.
 */
package tv.accedo.one.app.cast

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class HashJsonBuilder(private val model: CastViewModel) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("orgHash", model.actionBinder.orgHash)
        builder.put("apiHash", model.actionBinder.apiHash)
    }
}
