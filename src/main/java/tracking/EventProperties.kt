package tracking

/**
 * The properties (name to binding expression) every V1 analytics event carries. The code does
 * not tell which ones they are, so none are listed yet.
 */
object EventProperties {
    val properties: Map<String, String> = emptyMap()
}
