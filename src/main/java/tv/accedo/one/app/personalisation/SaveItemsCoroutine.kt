/*
 * Saves the selected item strings under the model's item key and returns the ApiResult without
 * unwrapping it.
 */
package tv.accedo.one.app.personalisation

import app.api.ApiResult

suspend fun saveItemsCoroutine(model: PersonalisationViewModel, items: List<String>): ApiResult<Boolean> =
    model.repository
        .saveUserPreferences(hashMapOf(model.itemKey() to items))
