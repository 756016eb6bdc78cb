/*
 * Builds one form field from an AuthDisplayComponent: it inflates an icon, a label, a text field,
 * a toggle button and helper text, then sets them up by the component's variant (password, email,
 * select or plain text). Each text change runs validate(), which checks the component's rules,
 * including a match against a sibling input found by key. It then shows an error or info text and
 * publishes EMPTY, INVALID or VALID on a LiveData. Focus changes anywhere in the window, heard
 * through a listener that is registered only while the view is attached, redraw the rounded
 * background and retint the children. For select, a single-choice dialog feeds the chosen item
 * into SelectionAdapter, whose key getInputValue returns. Text, error, toggle and focus are saved
 * per input in InputSavedState.
 */
package tv.accedo.one.app.customview.textinput

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.SparseArray
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.ui.binding.LoginFormBinding
import json.toJsonPrimitive
import kotlinx.serialization.json.JsonPrimitive
import app.logging.Logger
import tv.accedo.one.app.R
import tv.accedo.one.core.model.components.AuthDisplayComponent
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import ui.style.isDescendantOf
import ui.style.hideKeyboard
import ui.style.showKeyboard
import app.util.dpToPxInt
import app.util.getLayoutInflater
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import app.util.isTelevisionDevice
import app.util.stringToColor

class OneTextInputView(
	context: Context,
	private val displayComponent: AuthDisplayComponent,
) :
	FrameLayout(context), OneInput, ViewTreeObserver.OnGlobalFocusChangeListener,
	View.OnClickListener {

	/**
	 * Starts as EMPTY and is written only by validate(), which covers every text change, including
	 * the default value set at the end of init.
	 */
	private val validatorLiveData = MutableLiveData(OneInput.ValidationState.EMPTY)

	private val binding = LoginFormBinding.inflate(
		context.getLayoutInflater(),
		this,
		true
	)

	val key: String = displayComponent.key

	/**
	 * The last non-error helper text; updateInfoText shows it again when an error clears.
	 */
	private var infoText: CharSequence = ""

	/**
	 * Makes updateBackground draw the error stroke, and makes onSaveInstanceState store the helper
	 * text as an error.
	 */
	private var hasError = false

	init {
		// findSiblingByKey derives the same id from a key, so one input can find another by key,
		// with the tag as fallback.
		id = displayComponent.key.stringToColor()
		tag = displayComponent.key
		setWillNotDraw(false)
		// Lets the inner field's focus show in this frame's drawable state.
		setAddStatesFromChildren(true)
		setOnClickListener(this)

		updateBackground()

		val tintColor = getViewThemeColor(R.color.contentWhite)

		binding.icon.apply {
			// The icon is hidden when resolveIcon finds no icon for this component.
			resolveIcon(displayComponent)?.let { setImageDrawable(it) } ?: run {
				visibility = GONE
			}
			isEnabled = false
		}

		binding.label.apply {
			text = displayComponent.label
			isEnabled = false
			isFocusable = false
		}

		// The text is 60% opacity white when unfocused and the full tint color when focused.
		val tintColorStateList = ColorStateList(
			arrayOf(
				intArrayOf(-android.R.attr.state_focused),
				intArrayOf(android.R.attr.state_focused),
			),
			intArrayOf(
				binding.dropdown.getViewColorWithOpacity(R.color.contentWhite, 0.6f),
				tintColor,
			),
		)
		binding.dropdown.apply {
			setTextColor(tintColorStateList)
			// TYPE_NULL makes a select field non-editable with no soft keyboard, so its value
			// comes only from the selection.
			inputType = when (displayComponent.variant) {
				"password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
				"email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				"select" -> InputType.TYPE_NULL
				else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
			}

			// textCursorDrawable can only be set from API 29, so older devices keep the default
			// cursor; here it is 1dp wide in the tint color.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				GradientDrawable().apply {
					setSize(context.dpToPxInt(1), ViewGroup.LayoutParams.MATCH_PARENT)
					setColor(tintColor)
					textCursorDrawable = this
				}
			}
		}

		when (displayComponent.variant) {
			"password" -> {
				binding.toggle.isFocusable = true

				binding.toggle.setImageDrawable(
					ContextCompat.getDrawable(
						context,
						R.drawable.password_toggle_1,
					)?.tintDrawable(),
				)

				binding.toggle.setOnClickListener(::onPasswordToggleClick)
			}

			"select" -> {
				// For select, clicks on the field and on the caret toggle both go to onClick,
				// which opens the selection dialog.
				binding.dropdown.setOnClickListener(this@OneTextInputView)
				val adapter = SelectionAdapter(getContext(), displayComponent.values)
				binding.dropdown.setAdapter(adapter)
				// Without focus in touch mode, a tap on the field fires its click listener and
				// does not start editing.
				binding.dropdown.isFocusableInTouchMode = false
				binding.dropdown.isCursorVisible = false
				binding.dropdown.setOnItemClickListener { _, _, position, _ ->
					onSelectionItemSelected(adapter, position)
				}
				binding.dropdown.setOnDismissListener(::onSelectionDismissed)
				binding.toggle.setOnClickListener(this@OneTextInputView)
				binding.toggle.setImageDrawable(
					ContextCompat.getDrawable(
						context,
						R.drawable.caret_circle_down_fill,
					)?.tintDrawable(),
				)
			}

			else -> {
				binding.toggle.visibility = View.GONE
			}
		}

		binding.icon.apply {
			isEnabled = false
			isFocusable = false
		}

		binding.toggle.apply {
			isEnabled = true
			isFocusable = true
			// mutate() keeps the ripple color change from reaching other users of the same
			// drawable.
			val drawable = ContextCompat.getDrawable(context, R.drawable.seekbar_thumb_background)?.mutate()
			if (drawable is RippleDrawable) {
				drawable.setColor(ColorStateList.valueOf(tintColor))
			}
			background = drawable
		}

		binding.dropdown.onFocusChangeListener =
			OnFocusChangeListener(::onInputFocusChanged)
		binding.dropdown.setOnEditorActionListener(::onEditorAction)
		binding.dropdown.addTextChangedListener(
			object : TextWatcher {
				override fun beforeTextChanged(
					newText: CharSequence?,
					start: Int,
					before: Int,
					count: Int,
				) {
				}

				// When the field has no focus (a default value, a selection or a restore), the
				// transition follows emptiness here; while it is focused, onInputFocusChanged has
				// already moved to the end state.
				override fun onTextChanged(newText: CharSequence, start: Int, before: Int, count: Int) {
					if (!binding.dropdown.hasFocus()) {
						if (newText.isEmpty() == true) {
							binding.rootContainer.transitionToStart()
						} else {
							binding.rootContainer.transitionToEnd()
						}
					}

					validate()
				}

				override fun afterTextChanged(newText: Editable?) {
				}
			},
		)
		// Posted because parent and siblings do not exist yet during init, and attachMatchWatcher
		// needs them to find the matched sibling.
		post(::attachMatchWatcher)
	
		binding.helperText.visibility = GONE

		binding.toggle.onFocusChangeListener =
			OnFocusChangeListener(::onPasswordFocusChanged)

		(displayComponent.defaultValue as? String)?.takeIf { it.isNotEmpty() }?.let {
			// Runs after the text watcher is attached, so the default value is validated and moves
			// the root container to its end state.
			binding.dropdown.setText(it)
		}
	}

	/**
	 * Password and email fields always count as required; other variants follow the component's
	 * required flag.
	 */
	override fun isRequired(): Boolean = displayComponent.variant == "password" || displayComponent.variant == "email" || displayComponent.required

	override fun getValidatorLiveData(): LiveData<OneInput.ValidationState> = validatorLiveData

	/**
	 * Wraps and mutates so the tint applies only to this copy: full white when enabled, 60% white
	 * when disabled.
	 */
	private fun Drawable.tintDrawable(): Drawable {
		val drawable = DrawableCompat.wrap(this).mutate()

		val colorStateList = ColorStateList(
			arrayOf(
				intArrayOf(android.R.attr.state_enabled),
				intArrayOf(-android.R.attr.state_enabled),
			),
			intArrayOf(
				getViewThemeColor(R.color.contentWhite),
				getViewColorWithOpacity(R.color.contentWhite, 0.6f),
			),
		)
		DrawableCompat.setTintList(drawable, colorStateList)
		return drawable
	}

	/**
	 * Drops the error look. If info text exists it is shown; otherwise the helper text is hidden
	 * in the view and in every constraint set of the root container, since each set carries its
	 * own visibility for it.
	 */
	private fun updateInfoText() {
		if (infoText.isNotEmpty()) {
			setInfoText(infoText)
		} else {
			binding.helperText.visibility = GONE
			binding.rootContainer.getConstraintSetIds().forEach {
				binding.rootContainer.getConstraintSet(it).let { constraintSet ->
					constraintSet.setVisibility(binding.helperText.id, GONE)
				}
			}
		}

		hasError = false
		updateBackground()
		invalidate()
	}

	/**
	 * Variant is checked before key, so an email field keyed "name" still gets the envelope. Keys
	 * ignore case: "Country" gives globe_fill, and an unknown key gives null.
	 */
	private fun resolveIcon(component: AuthDisplayComponent): Drawable? =
		when {
			component.variant == "email" -> "envelope_fill"
			component.variant == "password" -> "lock_fill"
			component.key.equals("name", ignoreCase = true) ||
				component.key.equals("gender", ignoreCase = true) -> "avatar_fill"
			component.key.equals("zip", ignoreCase = true) ||
				component.key.equals("occupation", ignoreCase = true) -> "city_fill"
			component.key.equals("country", ignoreCase = true) -> "globe_fill"
			else -> null
		}?.let {
			ViewFactoryUtils.getIconDrawable(context, it)
		}

	/**
	 * Leading and trailing whitespace is dropped, and a null text gives an empty sequence.
	 */
	private fun getTrimmedText(textView: EditText): CharSequence {
		return textView.text?.trim() ?: ""
	}

	override fun getInputValue(): Pair<String, JsonPrimitive> {


		// A select returns the adapter's selectedKey, not the shown text. With a value keyed "de"
		// and shown as "Germany", the pair is (key, "de"), and it stays "" until something is
		// chosen.
		val value = displayComponent.key to  (if (displayComponent.variant == "select") {
			val adapter = binding.dropdown.adapter as SelectionAdapter
			adapter.selectedKey
		} else {
			getTrimmedText(binding.dropdown).toString()
		}).toJsonPrimitive()
		return  value
	}

	private fun isPasswordHidden(): Boolean =
		binding.dropdown.transformationMethod is PasswordTransformationMethod

	/**
	 * An empty field gives EMPTY without touching the helper text. Otherwise the first failing
	 * rule is shown as an error without taking focus (INVALID), or the info text comes back
	 * (VALID).
	 */
	private fun validate() {
		val validationState = if (getTrimmedText(binding.dropdown).isEmpty()) {
			OneInput.ValidationState.EMPTY
		} else {
			getValidationError()?.let {
				showError(it, false)
				OneInput.ValidationState.INVALID
			} ?: run {
				updateInfoText()
				OneInput.ValidationState.VALID
			}
		}

		validatorLiveData.value = validationState
	}

	/**
	 * The default requestFocus is true, so a restored error pulls focus to the field. The request
	 * is posted so it runs after the current pass.
	 */
	fun showError(errorText: CharSequence, requestFocus: Boolean = true) {
		hasError = true
		updateBackground()
		with(binding.helperText) {
			setCompoundDrawablesRelativeWithIntrinsicBounds(
				R.drawable.ic_error,
				0,
				0,
				0,
			)
			setText(errorText)
			visibility = VISIBLE
		}
		// Visibility is set in each constraint set as well, so a later transition keeps the error
		// visible.
		binding.rootContainer.getConstraintSetIds().forEach {
			binding.rootContainer.getConstraintSet(it).let { constraintSet ->
				constraintSet.setVisibility(binding.helperText.id, VISIBLE)
			}
		}
		if (requestFocus) {
			post {
				binding.dropdown.requestFocus()
			}
		}
	}

	/**
	 * A new drawable is built on each call: an 8dp-radius fill, with a 3dp stroke in the error
	 * color on error, in the focus color on focus, and no stroke otherwise. The child tints change
	 * only when there is no error.
	 */
	private fun updateBackground() {
		val hasInputFocus = hasFocus() || binding.dropdown.hasFocus() || binding.toggle.hasFocus()
		val selector = binding.background

		val backgroundDrawable = GradientDrawable().apply {
			setColor(getViewThemeColor(R.color.focusColorDarker))
			cornerRadius = context.dpToPxInt(8).toFloat()

			if (hasError) {
				setStroke(
					context.dpToPxInt(3),
					getViewThemeColor(R.color.contextualErrorPrimary),
				)
			} else {
				if (hasInputFocus) {
					setStroke(
						context.dpToPxInt(3),
						getViewThemeColor(R.color.focusColor),
					)

					binding.label.setTextColor(getViewThemeColor(R.color.contentWhite))
					binding.icon.setColorFilter(getViewThemeColor(R.color.contentWhite))
					binding.toggle.setColorFilter(getViewThemeColor(R.color.contentWhite))
				} else {
					binding.icon.setColorFilter(
						getViewColorWithOpacity(R.color.contentWhite, 0.4f),
						PorterDuff.Mode.SRC_IN,
					)
					binding.label.setTextColor(
						getViewColorWithOpacity(R.color.contentWhite, 0.6f),
					)
					binding.toggle.setColorFilter(
						getViewColorWithOpacity(R.color.contentWhite, 0.6f),
					)
				}
			}
		}

		selector.background = backgroundDrawable
	}

	private fun setInfoText(text: CharSequence) {
		infoText = text
		with(binding.helperText) {
			setText(text)
			visibility = VISIBLE
			// Removes the error icon that showError puts on the same helper view.
			setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
		}
		binding.helperText.visibility = VISIBLE
	}

	private fun onPasswordToggleClick(view: View) {
		binding.toggle.toggle()

		with(binding.dropdown) {
			// The cursor position is read before the transformation method is swapped and set back
			// afterwards; a negative value means no selection, so nothing is restored.
			val selection = selectionEnd
			transformationMethod = if (isPasswordHidden()) {
				HideReturnsTransformationMethod.getInstance()
			} else {
				PasswordTransformationMethod.getInstance()
			}
			if (selection >= 0) {
				setSelection(selection)
			}
		}
	}

	/**
	 * The items come from the component's values in the same order as the adapter. A
	 * selectedPosition of -1 opens the dialog with nothing checked.
	 */
	private fun showSelectionDialog(view: AutoCompleteTextView) {
		val adapter = view.adapter as SelectionAdapter

		val items = displayComponent.values.map { it.value }.toTypedArray()

		AlertDialog.Builder(view.context)
			.setSingleChoiceItems(items, adapter.selectedPosition) { dialog: DialogInterface, position: Int ->
				onSelectionDialogItemClick(view, dialog, position)
			}
			.setCancelable(true)
			.show()
			.setCanceledOnTouchOutside(true)
	}

	private fun onSelectionItemSelected(adapter: SelectionAdapter, position: Int) {
		adapter.selectedPosition = position
		// position indexes displayComponent.values, the list the adapter was built from. setText
		// then fires the text watcher, which validates the field.
		adapter.selectedKey = displayComponent.values[position].key
		binding.dropdown.setText(displayComponent.values[position].value)
	}

	private fun onSelectionDialogItemClick(view: AutoCompleteTextView, dialog: DialogInterface, position: Int) {
		// Dialog picks go through the dropdown's item click listener, so they reach
		// onSelectionItemSelected just as popup picks do; that listener uses only the position.
		view.onItemClickListener.onItemClick(null, view, position, 0)
		dialog.dismiss()
	}

	private fun onSelectionDismissed() {
		binding.dropdown.clearFocus()
	}

	/**
	 * While empty, focus moves to the end state and blur moves to the start state. A non-empty
	 * field that loses focus while passing every rule brings back the info text.
	 */
	private fun onInputFocusChanged(view: View, hasFocus: Boolean) {
		binding.icon.isEnabled = hasFocus

		if (getTrimmedText(binding.dropdown).isEmpty()) {
			if (hasFocus) {
				binding.rootContainer.transitionToEnd()
			} else {
				binding.rootContainer.transitionToStart()
			}
		} else if (!hasFocus) {
			if (getTrimmedText(binding.dropdown).isNotEmpty() && getValidationError() == null) {
				updateInfoText()
			}
		}
	}

	/**
	 * Returning true consumes the IME action; focus moves to this frame and the keyboard is
	 * hidden.
	 */
	private fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
		requestFocus()
		view!!.hideKeyboard()
		return true
	}

	private fun onPasswordFocusChanged(view: View, hasFocus: Boolean) {
		// In a password field, focus that lands on the toggle while the field is empty is handed
		// to the field.
		if (hasFocus && !binding.dropdown.hasFocus() && displayComponent.variant == "password") {
			if (getTrimmedText(binding.dropdown).isEmpty()) {
				binding.dropdown.requestFocus()
			}
		}
	}

	/**
	 * Only the first rule with a match key is watched. Edits in the sibling re-validate this
	 * input, so a confirmation field updates when the other field changes.
	 */
	private fun attachMatchWatcher() {
		val matchValidation = displayComponent.validations.find { it.match.isNotEmpty() }
		val matchKey = matchValidation?.match ?: return
		val matchView = findSiblingByKey(matchKey) ?: return

		matchView.binding.dropdown.addTextChangedListener(MatchWatcher(this))
	}

	/**
	 * Only the parent's subtree is searched, first by the id derived from the key, then by tag.
	 * Anything that is not a OneTextInputView gives null.
	 */
	private fun findSiblingByKey(key: String): OneTextInputView? {
		val container = parent as? ViewGroup ?: return null
		val sibling = container.findViewById<View?>(key.stringToColor())
			?: container.findViewWithTag<View?>(key)
			?: return null
		return sibling as? OneTextInputView
	}

	/**
	 * Rules run in order and the first failure wins; remote rules are skipped. Regex.matches needs
	 * the whole trimmed text to match, so "\\d{5}" fails on "1234". A match rule passes when no
	 * sibling is found.
	 */
	private fun getValidationError(): String? {
		val user = getTrimmedText(binding.dropdown).toString()
		displayComponent.validations.forEach { rule ->
			if (rule.remote) {
				return@forEach
			}

			if (rule.regexp.isNotEmpty() && !Regex(rule.regexp).matches(user)) {
				return rule.message
			}

			if (rule.match.isNotEmpty()) {
				val matchView = findSiblingByKey(rule.match)
				val matchValue = matchView?.binding?.dropdown?.let { getTrimmedText(it) }?.toString()
				if (matchValue != null && user != matchValue) {
					Logger.i("Matching values mismatch, returning ${rule.message}.")
					return rule.message
				}
			}
		}

		return null
	}

	/**
	 * On key down, DPAD right moves from the field to a visible toggle and DPAD left moves back.
	 * On a TV, a confirm key in the field runs onClick, which opens the dialog or the keyboard.
	 */
	override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
		if (event?.action == KeyEvent.ACTION_DOWN) {
			when {
				binding.dropdown.hasFocus() && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && binding.toggle.visibility == View.VISIBLE -> {
					binding.toggle.requestFocus()
					return true
				}

				binding.toggle.hasFocus() && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
					binding.dropdown.requestFocus()
					return true
				}

				context.isTelevisionDevice && binding.dropdown.hasFocus() && event.keyCode in confirmKeyCodes -> {
					onClick(this)
					return true
				}
			}
		}
		return super.dispatchKeyEvent(event)
	}

	/**
	 * Left and right never leave this input. Forward and backward search down and up from the
	 * whole input, across the root view, rather than from the focused child.
	 */
	override fun focusSearch(focused: View?, direction: Int): View? {
		val nextFocusedView = super.focusSearch(focused, direction)
		when (direction) {
			FOCUS_LEFT, FOCUS_RIGHT -> {
				// Keep horizontal focus inside this input.
				if (!nextFocusedView.isDescendantOf(this)) {
					return focused
				}
			}

			FOCUS_FORWARD -> {
				val directView = FocusFinder.getInstance().findNextFocus(rootView as ViewGroup, this, FOCUS_DOWN)
				if (directView != null) {
					return directView
				}
			}

			FOCUS_BACKWARD -> {
				val directView = FocusFinder.getInstance().findNextFocus(rootView as ViewGroup, this, FOCUS_UP)
				if (directView != null) {
					return directView
				}
			}
		}

		return nextFocusedView
	}

	/**
	 * Registered only while attached and removed before super in onDetachedFromWindow, so the tree
	 * observer does not keep a detached view.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		viewTreeObserver.addOnGlobalFocusChangeListener(this)
	}

	override fun onClick(v: View?) {
		if (displayComponent.variant == "select") {
			showSelectionDialog(binding.dropdown)
		} else {
			binding.dropdown.requestFocus()
			binding.dropdown.showKeyboard()
		}
	}

	override fun onDetachedFromWindow() {
		viewTreeObserver.removeOnGlobalFocusChangeListener(this)
		super.onDetachedFromWindow()
	}

	/**
	 * Any focus change in the window redraws, which covers focus moving between this input's own
	 * children.
	 */
	override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
		updateBackground()
	}

	// The inputs of a form give their children the same ids, so each input saves and restores only
	// its own state, which holds its field's text, error, toggle and focus.
	override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) = dispatchFreezeSelfOnly(container)

	override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) = dispatchThawSelfOnly(container)

	/**
	 * The text is set first and fires validation. For a select, the item whose shown text equals
	 * the restored text becomes the selection. The error is shown after that so it is not cleared
	 * by validation.
	 */
	public override fun onRestoreInstanceState(state: Parcelable) {
		state as InputSavedState
		super.onRestoreInstanceState(state.superState)

		with(binding.dropdown) {
			setText(state.enteredInput)
			// A select's value is the key of the item that the restored text shows.
			(adapter as? SelectionAdapter)?.let { adapter ->
				displayComponent.values.indexOfFirst { it.value == state.enteredInput.toString() }
					.takeIf { it >= 0 }?.let { onSelectionItemSelected(adapter, it) }
			}
			if (state.enteredInput.isEmpty()) {
				binding.rootContainer.transitionToStart()
			} else {
				binding.rootContainer.transitionToEnd()
			}
		}

		state.error?.let {
			showError(it)
		}

		if (state.endIconChecked) {
			// Posted so the toggle click, which flips the toggle and the transformation, runs
			// after the restored text is in place.
			binding.toggle.post {
				performIconClick()
			}
		}

		if (state.focused) {
			binding.dropdown.post {
				restoreInputFocus(state)
			}
		}
	}

	public override fun onSaveInstanceState(): Parcelable? {
		val superState = super.onSaveInstanceState()

		val enteredInput = binding.dropdown.text ?: ""
		// Only a real error is saved, so info text does not come back as an error.
		val error = (if (hasError) binding.helperText.text else null)
		val checked = binding.toggle.isChecked
		val focused = binding.dropdown.isFocused

		return InputSavedState(
			superState,
			enteredInput,
			error,
			checked,
			focused,
		)
	}

	private fun performIconClick() {
		binding.toggle.performClick()
		// Skip animating current drawable state.
		binding.toggle.jumpDrawablesToCurrentState()
	}

	/**
	 * Puts the cursor at the end of the restored text and then focuses the field.
	 */
	private fun restoreInputFocus(state: InputSavedState) {
		binding.dropdown.setSelection(state.enteredInput.length)
		binding.dropdown.requestFocus()
	}

	/**
	 * The parcel order is the super state, the text, the error (which may be null), then the
	 * toggle and focus flags as 1 or 0. createFromParcel must read them back in exactly this
	 * order.
	 */
	class InputSavedState : View.BaseSavedState {
		/**
		 * Kept so writeToParcel can write the super state by hand, since it does not call super.
		 */
		private val savedSuperState: Parcelable?
		val enteredInput: CharSequence
		val error: CharSequence?
		val endIconChecked: Boolean
		val focused: Boolean

		constructor(superState: Parcelable?, input: CharSequence, error: CharSequence?, checked: Boolean, focused: Boolean) : super(superState) {
			savedSuperState = superState
			enteredInput = input
			this.error = error
			this.endIconChecked = checked
			this.focused = focused
		}

		override fun writeToParcel(out: Parcel, flags: Int) {
			out.writeParcelable(savedSuperState, flags)
			TextUtils.writeToParcel(enteredInput, out, flags)
			TextUtils.writeToParcel(error, out, flags)
			out.writeInt(
				if (endIconChecked) {
					1
				} else {
					0
				},
			)
			out.writeInt(
				if (focused) {
					1
				} else {
					0
				},
			)
		}

		override fun describeContents(): Int = 0

		companion object CREATOR : Parcelable.Creator<InputSavedState> {
			override fun createFromParcel(parcel: Parcel): InputSavedState = InputSavedState(
				parcel.readParcelable(InputSavedState::class.java.classLoader),
				TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel),
				TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel),
				parcel.readInt() != 0,
				parcel.readInt() != 0,
			)

			override fun newArray(size: Int): Array<InputSavedState?> = arrayOfNulls(size)
		}
	}

	/**
	 * Sits on the matched sibling's field: an edit there validates view again.
	 */
	class MatchWatcher(private val view: OneTextInputView) : TextWatcher {
		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
		override fun afterTextChanged(s: Editable?) = view.validate()
	}

	/**
	 * Holds the selection: position -1 and key "" until onSelectionItemSelected sets both.
	 */
	class SelectionAdapter(
		context: Context,
		objects: List<AuthDisplayComponent.Value>,
	) : ArrayAdapter<AuthDisplayComponent.Value>(
		context,
		R.layout.list_item_text_dropdown,
		objects,
	) {
		init {
			// A null constraint leaves the filtered list equal to all values, so the popup lists
			// every item.
			filter.filter(null)
		}

		var selectedPosition = -1

		var selectedKey = ""

		override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
			return createItemView(position, convertView, parent)
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = createItemView(position, convertView, parent)

		private fun createItemView(position: Int, convertView: View?, parent: ViewGroup): View {
			// A recycled TextView is reused; new rows get white text on the darker focus color.
			val view = if (convertView is TextView) {
				convertView
			} else {
				(LayoutInflater.from(parent.context).inflate(R.layout.list_item_text_dropdown, parent, false) as TextView).apply {
					setTextColor(getViewThemeColor(R.color.contentWhite))
					setBackgroundColor(getViewThemeColor(R.color.focusColorDarker))
				}
			}
			val item = getItem(position)
			return bindValue(item, view)
		}

		private fun bindValue(item: AuthDisplayComponent.Value?, view: TextView): TextView {
			view.text = item?.value
			return view
		}
	}

	companion object {
		/**
		 * Keys that act as a click on a TV when the text field has focus.
		 */
		private val confirmKeyCodes = setOf(
			KeyEvent.KEYCODE_DPAD_CENTER,
			KeyEvent.KEYCODE_ENTER,
			KeyEvent.KEYCODE_NUMPAD_ENTER,
		)
	}
}
