package viewfactory

import tv.accedo.one.app.R

/** Keys of the tags the dynamic UI sets on its views, and the id of its loading progress bar. */
object ViewTags {
    /** The component a page child was created from. */
    val COMPONENT = R.id.tag_component
    /** The binding context a page child is bound in. */
    val BINDING_CONTEXT = R.id.tag_binding_context
    /** Set to true once a page child has been populated. */
    val POPULATED = R.id.tag_populated
    /** The feed context of a slider item's icons. */
    val TAG_ICON_CONTEXT = R.id.tag_icon_context

    val row = R.id.tag_row
    val column = R.id.tag_column
    val item = R.id.tag_item
    val index = R.id.tag_index
    val contentItem = R.id.tag_content_item
    val containerComponent = R.id.tag_container_component

    /** The progress bar of the loading item layout. */
    val progressBar = R.id.progress_bar
}
