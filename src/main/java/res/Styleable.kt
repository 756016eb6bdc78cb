package res

import tv.accedo.one.app.R

/** Styleable attribute arrays read by views outside the customview package. */
object Styleable {
    /** EpgNoResultView: index 0 = layout variant (1 barrier layout, otherwise item info). */
    val EpgNoResultView: IntArray get() = R.styleable.EpgNoResultView
}
