/*
 * A horizontal form row that pairs a Material checkbox with a markdown label, both built from one
 * AuthDisplayComponent, and reports whether the box is ticked. Each change of the checkbox posts
 * VALID or INVALID to a LiveData that callers read through getValidatorLiveData, while
 * getInputValue hands out the component key with the live checked flag. The checked flag also
 * survives state saving through a nested SavedState parcel. Focus sent to the row is passed on to
 * the checkbox, and the row paints a focus indicator behind itself while the checkbox holds focus.
 */
package tv.accedo.one.app.customview.textinput

import app.navigation.NavigationListener
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.util.dpToPxInt
import app.util.getViewThemeColor
import app.util.stringToColor
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.checkbox.MaterialCheckBox
import kotlinx.serialization.json.JsonPrimitive
import tv.accedo.one.app.R
import tv.accedo.one.core.model.components.AuthDisplayComponent
import tv.accedo.one.app.customview.textinput.OneInput.ValidationState
import ui.style.ButtonDrawables
import ui.style.resolveNextFocus
import ui.style.applyTextStyle

class OneInputCheckBox(context: Context, navigationListener: NavigationListener, private val authDisplayComponent: AuthDisplayComponent) : LinearLayout(context), OneInput {
    /**
     * Starts INVALID and only changes through onCheckedChanged, so a default of false (no
     * checked-change event) keeps it INVALID until the user ticks the box.
     */
    private val validationState = MutableLiveData(ValidationState.INVALID)
    private val checkBox = MaterialCheckBox(context)
    private val markdownView = OneMarkdownTextView(context).apply {
        this.navigationListener = navigationListener
    }

    val key = authDisplayComponent.key
    override fun getValidatorLiveData(): LiveData<ValidationState> =
        this.validationState

    /**
     * Carries the superclass state plus the checked flag; createFromParcel must read the fields in
     * the same order writeToParcel writes them, parcelable first and then the int.
     */
    class SavedState: BaseSavedState {
        constructor(
                parcelable: Parcelable?,
                checked: Boolean
        ): super(parcelable) {
            this.parcelable = parcelable
            this.checked = checked
        }
        private val parcelable: Parcelable?
        val checked: Boolean

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeParcelable(parcelable, flags)
                // A Boolean is stored as 1 or 0 and read back as readInt() != 0, so true comes
                // back as true and false as false.
                writeInt(if (checked) 1 else 0)
            }
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = SavedStateCreator()
            class SavedStateCreator: Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(
                            parcel.readParcelable(SavedState::class.java.classLoader),
                            parcel.readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    private fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // postValue dispatches later on the main thread, so an observer may see only the last of
        // several quick toggles.
        this.validationState.postValue(when (isChecked) {
            true -> ValidationState.VALID
            else -> ValidationState.INVALID
        })
    }

    init {
        this.setId(authDisplayComponent.key.stringToColor())
        // The tag holds the raw component key, matching the key returned by getInputValue.
        this.setTag(authDisplayComponent.key)
        this.orientation = HORIZONTAL
        // The row is offered focus before its children, and requestFocus below then moves that
        // focus onto the checkbox.
        this.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        this.isFocusable = true

        checkBox.isFocusable = true
        checkBox.background = ButtonDrawables.createIconStateDrawable(context, "checkbox")
        checkBox.setBackgroundColor(Color.TRANSPARENT)
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onCheckedChanged(buttonView, isChecked)
        }
        checkBox.minimumHeight = context.dpToPxInt(16)
        checkBox.setOnFocusChangeListener { _, hasFocus ->
            this.apply {
                if (hasFocus)
                    setBackgroundResource(R.drawable.focus_indicator)
                else
                    setBackgroundColor(Color.TRANSPARENT)
            }
        }
        this.addView(checkBox, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_VERTICAL })
        markdownView.applyTextStyle(R.style.TextAppearance_Auth_CheckboxText)
        markdownView.setTextColor(ResourcesCompat.getColor(markdownView.resources, R.color.text_input_hint, null))
        markdownView.setMarkdown(authDisplayComponent.label)
        markdownView.setLinkTextColor(markdownView.getViewThemeColor(R.color.theme_color_1))
        this.addView(markdownView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_VERTICAL })
        // Runs after the listener is attached, so a true default posts VALID; a null or
        // non-Boolean default becomes unchecked.
        checkBox.isChecked = authDisplayComponent.defaultValue as? Boolean ?: false
    }

    override fun isRequired(): Boolean {
        return this.authDisplayComponent.required
    }

    /**
     * Reports the checked state as it is now, whether or not the field is required.
     */
    override fun getInputValue(): Pair<String, JsonPrimitive> {
        return Pair(authDisplayComponent.key, JsonPrimitive(checkBox.isChecked))
    }

    public override fun onSaveInstanceState(): Parcelable? {
        return SavedState(super.onSaveInstanceState(), checkBox.isChecked)
    }

    /**
     * Expects the SavedState built by onSaveInstanceState; any other Parcelable makes the cast
     * throw.
     */
    public override fun onRestoreInstanceState(state: Parcelable?) {
        (state as SavedState).apply {
            super.onRestoreInstanceState(superState)
            checkBox.isChecked = checked
        }
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // The default search result goes to resolveNextFocus as the candidate, together with the
        // view that has focus now and the direction.
        return resolveNextFocus(focused, super.focusSearch(focused, direction), direction)
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Ignores direction and rect, so any focus request on the row lands on the checkbox.
        return checkBox.requestFocus()
    }
}
