/*
 * Binds the radio_button layout, whose root view is itself a MaterialRadioButton, so no child
 * lookups are needed. inflate inflates detached, optionally adds the view to parent, and calls
 * bind. bind casts the root and exposes it through both fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.radiobutton.MaterialRadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import tv.accedo.one.app.R;

public final class RadioButtonBinding implements ViewBinding {
  @NonNull
  public final MaterialRadioButton rootView;

  @NonNull
  public final MaterialRadioButton primaryRadio;

  public RadioButtonBinding(@NonNull MaterialRadioButton rootView,
      @NonNull MaterialRadioButton primaryRadio) {
    this.rootView = rootView;
    this.primaryRadio = primaryRadio;
  }

  @Override
  @NonNull
  public MaterialRadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static RadioButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.radio_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadioButtonBinding bind(@NonNull View rootView) {
    // Unlike the other binders, this one has no missing-id path, so a null root is rejected
    // explicitly with the name "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view is itself the radio button.
    MaterialRadioButton primaryRadio = (MaterialRadioButton) rootView;

    // Both arguments are the same object, so rootView and primaryRadio always refer to one view. A
    // root of another type fails at the cast with ClassCastException.
    return new RadioButtonBinding(primaryRadio, primaryRadio);
  }
}
