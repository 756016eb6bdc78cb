/*
 * Binds the radio_group layout to a RadioGroup and an optional hint text view found among the
 * root's children. The root may be any View, since it is never cast. inflate inflates detached,
 * optionally adds the view to parent, and delegates to bind. Only the RadioGroup is required; a
 * missing hint leaves hintText null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class RadioGroupBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final RadioGroup optionGroup;

  /**
   * Null when the layout has no caption child, because bind stores this lookup unchecked.
   */
  @Nullable
  public final TextView hintText;

  public RadioGroupBinding(@NonNull View rootView, @NonNull RadioGroup optionGroup,
      @Nullable TextView hintText) {
    this.rootView = rootView;
    this.optionGroup = optionGroup;
    this.hintText = hintText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static RadioGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.radio_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadioGroupBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    int id;
    // Only the option_group lookup can break here, so when the message appears, it always names
    // option_group.
    missingId: {
      id = R.id.option_group;
      RadioGroup optionGroup = ViewBindings.findChildViewById(rootView, id);
      if (optionGroup == null) {
        break missingId;
      }

      // Optional lookup with no null check. The return follows directly, so a missing caption
      // never reaches the throw.
      id = R.id.caption;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);

      return new RadioGroupBinding(rootView, optionGroup, hintText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
