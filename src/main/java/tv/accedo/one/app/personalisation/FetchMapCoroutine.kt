/*
 * Loads the stored user preferences through the view model's repository and unwraps them with
 * getOrThrow.
 */
package tv.accedo.one.app.personalisation

import app.api.getOrThrow

suspend fun fetchMapCoroutine(model: PersonalisationViewModel) =
    model.repository.getUserPreferences().getOrThrow()
