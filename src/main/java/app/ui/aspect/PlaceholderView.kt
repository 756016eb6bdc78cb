package app.ui.aspect

import android.content.Context
import android.view.View

/**
 * 占位视图。
 */
class PlaceholderView(context: Context) : View(context)
