/*
 * A radio-group row whose choices are the configured locales, each shown by its endonym with its
 * code as the value. The list is built once per holder on first use, and every item gets the same
 * options.
 */
package app.more.ui

import android.view.ViewGroup
import app.user3.ConfigRepository
import app.user2.SettingsStore
import tv.accedo.one.core.model.config.MoreItem

class OptionsViewHolder(parent: ViewGroup, configRepository: ConfigRepository, preferencesStore: SettingsStore) : RadioGroupHolder(parent, preferencesStore) {

    val options by lazy { configRepository.getLocales().locales.map { MoreItem.Option(it.endonym, it.code) } }

    override fun getOptions(item: MoreItem): List<MoreItem.Option> {
        return options
    }
}
