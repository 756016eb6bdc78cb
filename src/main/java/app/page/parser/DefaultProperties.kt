package app.page.parser

/**
 * The key names of the page JSON that the shared parse helpers in ComponentParser read. id is the
 * key that names a component, and unsupportedType only marks an error for logComponentError.
 */
class DefaultProperties {
    val id: String = "key"
    val properties: String = "properties"
    val unsupportedType: String = "unsupportedType"
    val relativeSizeWidth: String = "width"
    val relativeSizeHeight: String = "height"
    val margins: String = "margins"
    val padding: String = "padding"
    val borderMargins: String = "borderMargins"
    val left: String = "left"
    val top: String = "top"
    val right: String = "right"
    val bottom: String = "bottom"
}
