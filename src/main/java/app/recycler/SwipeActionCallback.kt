/*
 * Turns sideways swipes on RecyclerView rows into callbacks and paints a coloured strip and an
 * icon in the area the moving row uncovers. Drag-and-drop is off, so onMove never reorders
 * anything. getSwipeDirs lets a holder that implements Swipeable block swiping for its own row.
 * onSwiped sends the gesture to one of two listeners. onChildDraw paints the uncovered side on
 * every frame before the default translation runs.
 */
package app.recycler

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class SwipeActionCallback(
    @Suppress("SameParameterValue") swipeDirs: Int
) : ItemTouchHelper.SimpleCallback(0, swipeDirs) {

    /**
     * The "right" members belong to the row's right edge, which is the area a leftward swipe (dX <
     * 0, direction LEFT) uncovers.
     */
    private var leftSwipeListener: ((RecyclerView.ViewHolder) -> Unit)? = null
    private var rightSwipeListener: ((RecyclerView.ViewHolder) -> Unit)? = null

    fun setRightSwipeListener(listener: ((RecyclerView.ViewHolder) -> Unit)?) {
        rightSwipeListener = listener
    }

    fun setRightBackgroundColor(color: Int?) {
        rightBackgroundColor = color
    }

    fun setRightIcon(icon: Drawable?) {
        rightIcon = icon
    }

    /**
     * The CLEAR transfer mode erases pixels to transparent instead of painting a colour.
     */
    private val paint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * One ColorDrawable is shared by both sides and gets a new colour and new bounds before each
     * draw.
     */
    private val background = ColorDrawable()

    private var leftBackgroundColor: Int? = null
    private var rightBackgroundColor: Int? = null
    private var leftIcon: Drawable? = null
    private var rightIcon: Drawable? = null

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: kotlin.Int) {
        // LEFT goes to the right-edge listener, and every other direction goes to the left-edge
        // listener. A null listener ignores the swipe.
        when (direction) {
            ItemTouchHelper.LEFT -> rightSwipeListener
            else -> leftSwipeListener
        }?.invoke(viewHolder)
    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): kotlin.Int {

        val swipeDirs : kotlin.Int
        // A holder that does not implement Swipeable always gets the directions passed to the
        // constructor. A Swipeable holder returning false gets 0, so its row cannot be swiped.
        if (viewHolder is Swipeable) {
            swipeDirs = if (viewHolder.isSwipeable()) {
                super.getSwipeDirs(recyclerView, viewHolder)
            } else {
                0
            }
        } else {
            swipeDirs = super.getSwipeDirs(recyclerView, viewHolder)
        }

        return swipeDirs
    }


    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: kotlin.Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView: View = viewHolder.itemView
        // When the row is at rest and not touched, no background or icon is drawn, and the super
        // call gets isCurrentlyActive false.
        if (dX == 0f && !isCurrentlyActive) {
            clearRect(
                c,
                itemView.right + dX,
                itemView.top.toFloat(),
                itemView.right.toFloat(),
                itemView.bottom.toFloat()
            )
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, false)
            return
        }

        // The strip runs from right + dX to right. For right 1080 and dX -200 it covers 880 to
        // 1080, so it grows as the row slides left.
        if (dX < 0) {
            rightBackgroundColor?.run {
                background.apply {
                    color = this@run
                    val endXForBgRight: kotlin.Int = itemView.right
                    setBounds((endXForBgRight + dX).toInt(), itemView.top, endXForBgRight, itemView.bottom)
                }
                background.draw(c)
            }

            rightIcon?.run {
                val iconIntrinsicHeight: kotlin.Int = intrinsicHeight
                val iconIntrinsicWidth: kotlin.Int = intrinsicWidth

                // The icon is centred vertically, and the same margin insets it from the right
                // edge. For a row height of 120 and an icon height of 48 the margin is 36, so the
                // icon's left edge is at right - 36 - intrinsic width.
                val iconTop: kotlin.Int = itemView.top + (itemView.height - iconIntrinsicHeight) / 2
                val iconMargin: kotlin.Int = (itemView.height - iconIntrinsicHeight) / 2
                val iconLeft: kotlin.Int = itemView.right - iconMargin - iconIntrinsicWidth
                val iconRight: kotlin.Int = itemView.right - iconMargin
                val iconBottom: kotlin.Int = iconTop + iconIntrinsicHeight

                setBounds(iconLeft, iconTop, iconRight, iconBottom)
                draw(c)
            }
        } else {
            // This branch handles dX > 0, and dX == 0 while touched, and paints from left to left
            // + dX.
            leftBackgroundColor?.run {
                background.apply {
                    color = this@run
                    val startXForBgLeft: kotlin.Int = itemView.left
                    setBounds(startXForBgLeft, itemView.top, (startXForBgLeft + dX).toInt(), itemView.bottom)
                }
                background.draw(c)
            }

            leftIcon?.run {
                val iconIntrinsicHeight: kotlin.Int = intrinsicHeight
                val iconIntrinsicWidth: kotlin.Int = intrinsicWidth

                val iconTop: kotlin.Int = itemView.top + (itemView.height - iconIntrinsicHeight) / 2
                val iconMargin: kotlin.Int = (itemView.height - iconIntrinsicHeight) / 2
                // This mirrors the right-side placement: the vertical margin becomes the inset
                // from the row's left edge.
                val iconLeft: kotlin.Int = itemView.left + iconMargin
                val iconRight: kotlin.Int = itemView.left + iconMargin + iconIntrinsicWidth
                val iconBottom: kotlin.Int = iconTop + iconIntrinsicHeight

                setBounds(iconLeft, iconTop, iconRight, iconBottom)
                draw(c)
            }
        }

        // The default implementation moves the row by dX after the background has been painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

    }

    private fun clearRect(
        canvas: Canvas?,
        left: kotlin.Float,
        top: kotlin.Float,
        right: kotlin.Float,
        bottom: kotlin.Float
    ) {
        // A null canvas skips the draw.
        canvas?.drawRect(
            left,
            top,
            right,
            bottom,
            paint
        )
    }

    /**
     * Implemented by holders whose rows can be switched between swipeable and fixed. It is read
     * each time getSwipeDirs runs.
     */
    interface Swipeable {
        fun isSwipeable(): Boolean
    }
}
