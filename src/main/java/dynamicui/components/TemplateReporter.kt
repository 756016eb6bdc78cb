/*
 * Builds one pipe-separated Timber debug line describing how an item's view was rendered.
 */
package dynamicui.components

import timber.log.Timber

import android.view.View
import app.ui.aspect.ComponentTextView
import app.ui.aspect.OneButtonView
import tv.accedo.one.core.model.components.template.ItemTemplateRule
import app.util.findDescendantOfType

/**
 * Logs which template implementation was used for an item, together with
 * the labels of its text and button views.
 */
internal object TemplateReporter {
    fun reportTemplate(
        view: View,
        oneTemplate: ItemTemplateRule,
        templateViewImplementationName: String,
    ) {
        // Either lookup may find nothing, and that entry is then left out of the line.
        val button = view.findDescendantOfType(OneButtonView::class.java)
        val text = view.findDescendantOfType(ComponentTextView::class.java)

        val list = mutableListOf<String>().apply {
            add("templateViewImplementationName: $templateViewImplementationName")
            add("itemTemplateId: ${oneTemplate.itemTemplate.id}")
            // Each view is labeled by its tag. For example, the line can read
            // "templateViewImplementationName: X | itemTemplateId: Y | title: Hello".
            text?.let { add("${it.tag}: ${it.text}") }
            button?.let { add("${it.tag}: ${it.text}") }
        }

        Timber.d(list.joinToString(" | "))
    }
}
