/*
 * Maps the login_form layout's MotionLayout root and six child views into final fields. inflate
 * builds the layout and passes the root to bind. bind looks up helper text, icon, toggle, label,
 * dropdown and background in that order, and builds the binding only when each one exists. The
 * root is stored twice, as rootView and rootContainer, and a missing child ends binding with a
 * NullPointerException naming its resource.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.textinput.CheckableImageButton;

public final class LoginFormBinding implements ViewBinding {
  @NonNull
  public final MotionLayout rootView;

  /**
   * Typed as plain View, so a widget of any class at R.id.background satisfies the lookup.
   */
  @NonNull
  public final View background;

  @NonNull
  public final MaterialAutoCompleteTextView dropdown;

  @NonNull
  public final AppCompatTextView helperText;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final AppCompatTextView label;

  @NonNull
  public final MotionLayout rootContainer;

  @NonNull
  public final CheckableImageButton toggle;

  /**
   * The root arrives twice, as rootView and rootContainer, and bind passes the same object for
   * both.
   */
  public LoginFormBinding(@NonNull MotionLayout rootView, @NonNull AppCompatTextView helperText,
      @NonNull AppCompatImageView icon, @NonNull CheckableImageButton toggle,
      @NonNull AppCompatTextView label, @NonNull MotionLayout rootContainer,
      @NonNull MaterialAutoCompleteTextView dropdown, @NonNull View background) {
    this.rootView = rootView;
    this.background = background;
    this.dropdown = dropdown;
    this.helperText = helperText;
    this.icon = icon;
    this.label = label;
    this.rootContainer = rootContainer;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public MotionLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null only when attachToParent is false; otherwise addView is called on it.
    View root = inflater.inflate(R.layout.login_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginFormBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    missingId: {
      id = R.id.helper_text;
      AppCompatTextView helperText = ViewBindings.findChildViewById(rootView, id);
      if (helperText == null) {
        break missingId;
      }

      id = R.id.icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.toggle;
      CheckableImageButton toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.label;
      AppCompatTextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The root is cast, not looked up, and this happens between lookups. A root that is not a
      // MotionLayout therefore throws ClassCastException before dropdown and background are
      // checked.
      MotionLayout rootContainer = (MotionLayout) rootView;

      id = R.id.dropdown;
      MaterialAutoCompleteTextView dropdown = ViewBindings.findChildViewById(rootView, id);
      if (dropdown == null) {
        break missingId;
      }

      // This is the last lookup, so a failure here leaves id equal to R.id.background for the
      // message below.
      id = R.id.background;
      View background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      return new LoginFormBinding(rootContainer, helperText, icon, toggle, label, rootContainer,
          dropdown, background);
    }
    // getResourceName converts the int id into package:id/name form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
