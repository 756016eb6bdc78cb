/*
 * Wraps a layout whose root is itself a MaterialButton and exposes that one view twice, as root
 * and as button. inflate builds the layout and passes it to bind, which only checks for null and
 * casts.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import tv.accedo.one.app.R;

public final class ButtonBinding implements ViewBinding {
  @NonNull
  public final MaterialButton rootButton;

  @NonNull
  public final MaterialButton button;

  public ButtonBinding(@NonNull MaterialButton rootButton, @NonNull MaterialButton button) {
    this.rootButton = rootButton;
    this.button = button;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootButton;
  }

  @NonNull
  public static ButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // With attachToRoot false the call returns the button itself, not parent. When attachToParent
    // is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields refer to this same object. A root that is not a MaterialButton throws
    // ClassCastException here.
    MaterialButton button = (MaterialButton) rootView;

    return new ButtonBinding((MaterialButton) rootView, button);
  }
}
