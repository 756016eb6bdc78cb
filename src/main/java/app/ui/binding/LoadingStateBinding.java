/*
 * Binds a ConstraintLayout-rooted loading layout with a required spinner and a required text view.
 * inflate creates the root detached, attaches it only on request, and passes it to bind. bind
 * finds both children by id and throws naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;

public final class LoadingStateBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LoadingSpinner spinner;

  /**
   * Found under the title_view id, not an id matching the field name.
   */
  @NonNull
  public final AppCompatTextView textView;

  public LoadingStateBinding(@NonNull ConstraintLayout rootView, @NonNull LoadingSpinner spinner,
      @NonNull AppCompatTextView textView) {
    this.rootView = rootView;
    this.spinner = spinner;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must not be null, because addView is called on it.
    View root = inflater.inflate(R.layout.loading_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingStateBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.loading_spinner;
      LoadingSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.title_view;
      AppCompatTextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new LoadingStateBinding((ConstraintLayout) rootView, spinner, textView);
    }
    // The spinner is checked first, so when both children are missing the message names
    // loading_spinner; if only title_view is missing, that id is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
