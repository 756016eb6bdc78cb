package ui

import tv.accedo.one.app.R

/** The attributes read from a text class style, and their indices. */
object StyleAttributes {
    val textStyle: IntArray = R.styleable.TextStyle
    val textStyleExtraWidth: Int = R.styleable.TextStyle_textStyleExtraWidth
}
