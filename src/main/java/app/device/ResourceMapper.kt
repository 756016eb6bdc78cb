package app.device

import tv.accedo.one.app.R

/**
 * Resource ids the device checks read.
 */
object ResourceMapper {
    val isTablet: Int = R.bool.isTablet
}
