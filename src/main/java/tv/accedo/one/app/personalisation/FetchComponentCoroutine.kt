/*
 * Loads the user-preferences multi-select component through the view model's repository and
 * unwraps the result with getOrThrow.
 */
package tv.accedo.one.app.personalisation

import app.api.getOrThrow
import tv.accedo.one.core.model.personalisation.MultiSelectComponent

suspend fun fetchComponentCoroutine(model: PersonalisationViewModel): MultiSelectComponent =
    model.repository.getUserPreferencesComponent().getOrThrow()
