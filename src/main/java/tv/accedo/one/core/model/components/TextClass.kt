package tv.accedo.one.core.model.components

/**
 * Text styles of the design system; the page JSON names them in any case.
 */
enum class TextClass {
    BODY,
    CALLOUT,
    CAPTION_1,
    CAPTION_2,
    FOOTNOTE,
    HEADLINE,
    SUBTITLE,
    TITLE,
    TITLE_1,
    TITLE_2,
    TITLE_3,
}
