/*
 * Builds a horizontal top menu from an inflated layout that holds fixed profile, logo and
 * header-group children. Menu items are added beside these children, each as a
 * CheckedConstraintLayout wrapper around a text, icon or button view. Clicking a wrapper calls
 * setSelectedItemId, which asks the SelectionListener and, if the choice is accepted, records
 * selectedId, checks only that wrapper and moves focus and accessibility events to it. Focus
 * enters the menu as one unit: addFocusables offers only the menu itself until it holds focus, and
 * onRequestFocusInDescendants then sends focus to the selected item. applyStyle stores the Style
 * used by items created later and also restyles the existing children.
 */
package tv.accedo.one.app.navigation.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.FocusFinder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.children
import androidx.core.view.iterator
import app.ui.aspect.OneButtonView
import app.util.inflateView
import app.util.textClassToStyle
import tv.accedo.one.app.R
import tv.accedo.one.app.navigation.views.NavigationView.SelectionListener
import tv.accedo.one.app.customview.CheckedConstraintLayout
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.config.MenuItem
import tv.accedo.one.core.model.config.Style
import tv.accedo.one.core.resource.ResourceLoader
import ui.style.ButtonDrawables
import ui.style.isDescendantOf
import ui.style.applyTextStyle

class OneTopNavigationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    defStylesRes: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr, defStylesRes),
    View.OnClickListener,
    NavigationView {

    private var listener: SelectionListener? = null
    /**
     * Supplies focus colors and backgrounds to items created later. applyStyle replaces it and
     * restyles the current children, so styling works whether it happens before or after items are
     * added.
     */
    private var style: Style = Style()
    /**
     * -1 means nothing is selected. The value changes only when a selection is accepted.
     */
    private var selectedId: Int = -1

    init {
        // Adds the fixed profile, logo and header-group children. clearItems keeps them, and
        // insertItem places new items before the header group.
        context.inflateView(R.layout.layout_one_top_navigation_view, this, attachToRoot = true)

        orientation = HORIZONTAL
        isFocusable = true
        // Descendants get the first chance at focus, and the layout takes focus itself only if
        // none of them accepts it.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
    }

    override fun clearItems() {
        // Removes every direct child except the three fixed ones, so all added item wrappers go
        // and the selectedId value is kept.
        val iterator = iterator()
        val ids = setOf(R.id.profileTopMenuItem, R.id.logoTopMenuItem, R.id.headerGroup)
        while (iterator.hasNext()) {
            if (iterator.next().id in ids) continue
            iterator.remove()
        }
    }

    fun createItemView(id: Int, menuItem: MenuItem): View {
        // The inner view depends on the display type. TEXT and ICON_TEXT both produce a centered
        // text view of the translated title, and ICON produces an image whose content description
        // is the title.
        val view = when (menuItem.display.type) {
            MenuItem.Display.DisplayType.TEXT,
            MenuItem.Display.DisplayType.ICON_TEXT -> {
                AppCompatTextView(context).apply {
                    gravity = Gravity.CENTER
                    text = GlobalBindingContext.translate(menuItem.display.title)
                    applyTextStyle(textClassToStyle(TextClass.BODY))
                    setTextColor(ButtonDrawables.createFocusTextColor(context, style.focus))
                }
            }
            MenuItem.Display.DisplayType.ICON -> {
                AppCompatImageView(context).apply {
                    ResourceLoader.loadImage(this, GlobalBindingContext.translate(menuItem.display.icon))
                    contentDescription = GlobalBindingContext.translate(menuItem.display.title)
                    imageTintList = ButtonDrawables.createFocusTextColor(context, style.focus)
                }
            }
            // Builds a OneButtonView from the item's id, title, button variant, icon placed at the
            // start, action and visibility.
            MenuItem.Display.DisplayType.BUTTON -> {
                OneButtonView(
                    context,
                    ButtonComponent(
                        id = menuItem.id,
                        value = menuItem.display.title,
                        design = menuItem.display.buttonVariant,
                        icon = ButtonComponent.ButtonIcon(
                            menuItem.display.icon,
                            RelativePosition.START
                        ),
                        action = menuItem.action,
                        visibility = menuItem.visibility
                    )
                )
            }
        }.apply {
            // The generated id lets the ConstraintSet below refer to this view. Duplicating the
            // parent state makes the inner view follow the wrapper's checked and focused states,
            // so its focus color list reacts to them.
            this.id = View.generateViewId()
            this.isDuplicateParentStateEnabled = true

            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                resources.getDimensionPixelOffset(R.dimen.top_menu_item_height)
            ).also { layoutParams = it }
        }

        // The wrapper carries the menu id, so findViewById(id) in addItem, insertItem and
        // setSelectedItemId finds the wrapper. It is focusable and clickable only when the item
        // has an action, so items without an action can never be selected by a click.
        val viewGroup = CheckedConstraintLayout(context).apply {
            this.id = id
            isFocusable = menuItem.action != null
            background =
                ButtonDrawables.createFocusDrawableWithDefaults(context, style.focus)
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).also {
                it.setMargins(
                    0,
                    0,
                    this.resources.getDimensionPixelOffset(R.dimen.top_menu_item_spacing),
                    0
                )
                layoutParams = it
            }
            setPadding(
                this.resources.getDimensionPixelOffset(R.dimen.top_menu_item_padding_start),
                0,
                this.resources.getDimensionPixelOffset(R.dimen.top_menu_item_padding_end),
                0
            )
            if (menuItem.action != null) {
                setOnClickListener(this@OneTopNavigationView)
            }
        }

        // Restores the check on an item re-added with the current selected id, for example after
        // clearItems followed by adding the items again.
        if (id == selectedId) {
            setCheckedState(viewGroup)
        }

        // A horizontal line set a fixed distance above the wrapper's bottom. Tying the inner
        // view's top and bottom to this line centers the view on it, and tying its left and right
        // to the parent centers it horizontally.
        val centerGuideLine = Guideline(viewGroup.context).apply {
            this.id = View.generateViewId()

            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).also {
                it.orientation = ConstraintLayout.LayoutParams.HORIZONTAL
                layoutParams = it
            }

            setGuidelineEnd(this.resources.getDimensionPixelOffset(R.dimen.top_menu_item_center_offset))
        }

        viewGroup.addView(view)
        viewGroup.addView(centerGuideLine)

        // The clone is taken after both views are added, so the ConstraintSet knows their ids
        // before connecting them.
        ConstraintSet().also {
            it.clone(viewGroup)

            it.connect(
                view.id, ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0
            )
            it.connect(
                view.id, ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0
            )
            it.connect(
                view.id, ConstraintSet.TOP, centerGuideLine.id,
                ConstraintSet.TOP, 0
            )
            it.connect(
                view.id, ConstraintSet.BOTTOM, centerGuideLine.id,
                ConstraintSet.BOTTOM, 0
            )

            it.applyTo(viewGroup)
        }

        return viewGroup
    }

    override fun applyStyle(menuStyle: Style) {
        style = menuStyle

        background =
            ButtonDrawables.createMenuBackground(context, menuStyle)
        // Every direct child gets the focus background, including the fixed children. Only text
        // and image views inside wrappers are recolored, and button views are left as they are.
        children.forEach { menuItemView ->
            menuItemView.background = ButtonDrawables.createFocusDrawableWithDefaults(
                context,
                menuStyle.focus
            )

            (menuItemView as? CheckedConstraintLayout)?.children?.forEach { childView ->
                when (childView) {
                    is AppCompatTextView ->
                        childView.setTextColor(
                            ButtonDrawables.createFocusTextColor(
                                context,
                                menuStyle.focus
                            )
                        )
                    is AppCompatImageView ->
                        childView.imageTintList = ButtonDrawables.createFocusTextColor(
                            context,
                            menuStyle.focus
                        )
                }
            }
        }

        // The logo loads only when it has no drawable or its drawable has empty bounds, so
        // repeated applyStyle calls do not reload it.
        findViewById<ImageView>(R.id.logoTopMenuItem)?.let {
            if (it.drawable != null && !it.drawable.bounds.isEmpty) {
                return@let
            }

            ResourceLoader.loadAppImage(
                it,
                ResourceLoader.AppImage.APP_LOGO,
                height = 72,
                width = 180
            )
        }
    }

    /**
     * Appends the item after all existing children and ignores an id already present.
     */
    override fun addItem(id: Int, menuItem: MenuItem) {
        if (findViewById<View>(id) == null) {
            addView(createItemView(id, menuItem))
        }
    }

    override fun insertItem(id: Int, menuItem: MenuItem) {
        if (findViewById<View>(id) == null) {
            // Places the item just before the header group. If the header group is missing,
            // indexOfChild returns -1 and addView appends the item at the end.
            val index =
                indexOfChild(findViewById<View>(R.id.headerGroup))
            addView(createItemView(id, menuItem), index)
        }
    }

    /**
     * Unchecks every direct Checkable child and then checks the target. A null target leaves
     * everything unchecked.
     */
    private fun setCheckedState(targetView: View?) {
        val childCount = childCount

        for (i in 0 until childCount) {
            (getChildAt(i) as? Checkable)?.isChecked = false
        }

        (targetView as? Checkable)?.isChecked = true
    }

    override fun addFocusables(views: ArrayList<View>?, direction: Int, focusableMode: Int) {
        // this prevents compound children of this View from being added as Focusables
        if (!hasFocus()) {
            // While focus is elsewhere, the whole menu is one focus target, so focus arriving from
            // outside lands here and is then routed to the selected item. Once the menu holds
            // focus, its children become candidates for moving between items.
            views?.add(this)
        } else {
            super.addFocusables(views, direction, focusableMode)
        }
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        when (direction) {
            // Searching with this view as the root keeps left and right moves inside the menu. At
            // either end nothing is found, so focus stays where it is.
            View.FOCUS_LEFT,
            View.FOCUS_RIGHT -> return FocusFinder.getInstance()
                .findNextFocus(this, focused, direction)
            // Returning the focused view blocks moving up out of the menu.
            View.FOCUS_UP -> return focused
            View.FOCUS_DOWN -> {
                // prefer a button below the menu, else the first focusable outside of it
                val currentParent = (parent as ViewGroup)
                // Buttons are found in the parent's focus traversal order, not by distance. If
                // nothing outside the menu is focusable, the result is null.
                val focusableViews = currentParent.getFocusables(direction)
                val buttons = focusableViews.filterIsInstance<OneButtonView>()
                    .filter { !it.isDescendantOf(this@OneTopNavigationView) }
                return if (buttons.isNotEmpty()) {
                    buttons.first()
                } else {
                    focusableViews.find { focusable ->
                        !focusable.isDescendantOf(this@OneTopNavigationView)
                    }
                }
            }
        }

        // Other directions, such as forward and backward, use the default search.
        return super.focusSearch(focused, direction)
    }

    fun getSelectedItemId(): Int = selectedId

    override fun onClick(view: View) {
        // view.id is the menu id, because the click listener is set only on item wrappers.
        setSelectedItemId(view.id)
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // we don't care where focus WAS only where we are now, send focus to the appropriate child
        var consumed = false
        // With selectedId at -1, findViewById returns null, so the default focus handling runs.
        val childNode = findViewById<View>(selectedId)
        if (childNode != null && childNode.requestFocus()) {
            consumed = true
            childNode.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
            childNode.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            childNode.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        }
        return if (consumed) {
            true
        } else {
            super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        }
    }

    override fun setListener(listener: SelectionListener?) {
        this.listener = listener
    }

    override fun setSelectedItemId(itemId: Int) {
        // An id with no matching view is ignored.
        val item = findViewById<View>(itemId) ?: return
        // A new id goes to onItemSelected and is accepted unless the listener returns false, or
        // when there is no listener. The current id goes to onItemReselected and is always
        // accepted.
        val selected =
            if (selectedId != itemId) listener?.onItemSelected(itemId) != false else true.also {
                listener?.onItemReselected(itemId)
            }
        if (selected) {
            selectedId = itemId
            setCheckedState(item)
            // Focus and the accessibility events follow the selection, so screen readers announce
            // the chosen item.
            item.requestFocus()
            item.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
            item.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            item.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        } else {
            // On rejection the check goes back to the previously selected wrapper. With no earlier
            // selection, nothing is changed.
            findViewById<View>(selectedId)?.let(::setCheckedState)
        }
    }
}
