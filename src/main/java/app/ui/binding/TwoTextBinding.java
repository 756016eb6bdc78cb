/*
 * Binds the two_text layout to a required text view and an optional second text view found among
 * the root's children. The root stays a plain View and is never cast. inflate inflates detached,
 * optionally adds the view to parent, and calls bind. bind throws only when first_text is missing;
 * an absent caption leaves secondText null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class TwoTextBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final TextView firstText;

  /**
   * Null when the layout has no caption child, since bind does not check that lookup.
   */
  @Nullable
  public final TextView secondText;

  public TwoTextBinding(@NonNull View rootView, @NonNull TextView firstText,
      @Nullable TextView secondText) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.secondText = secondText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TwoTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.two_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwoTextBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    int id;
    // Only the first_text lookup can break, so the error message can only ever name first_text.
    missingId: {
      id = R.id.first_text;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      // No null check follows, so the return runs whether or not caption exists.
      id = R.id.caption;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);

      return new TwoTextBinding(rootView, firstText, secondText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
