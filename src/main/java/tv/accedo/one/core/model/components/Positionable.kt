package tv.accedo.one.core.model.components

/**
 * A component placed by size, outer margins and weight inside its parent.
 */
interface Positionable {
    val relativeSizes: RelativeSizes
    val margins: Margins
    val weight: Float
}

/**
 * A component that places its content inside paddings.
 */
interface ChildPositionable {
    val paddings: Margins
}

/**
 * A component with explicit sizes or aspect ratios per breakpoint.
 */
interface ExplicitlySizeable {
    val aspectRatios: HashMap<SizeEnum, String>
    val contentWidth: HashMap<SizeEnum, Int>
    val contentHeight: HashMap<SizeEnum, Int>
}
