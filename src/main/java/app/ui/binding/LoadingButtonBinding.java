/*
 * Binds the loading_button layout, whose root must be a ConstraintLayout, to an action button, a
 * loading spinner, an icon and two text views. inflate inflates detached, optionally adds the view
 * to parent, then calls bind. The action button is optional and is stored as found, possibly null.
 * The other four views are required, and the first one missing ends binding with an exception
 * naming its id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;

public final class LoadingButtonBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * May be null: bind stores whatever the action_button lookup returns without checking it, so
   * callers must test it before use.
   */
  @Nullable
  public final AppCompatButton actionButton;

  @NonNull
  public final LoadingSpinner spinner;

  @NonNull
  public final AppCompatImageView iconView;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView subtitleText;

  public LoadingButtonBinding(@NonNull ConstraintLayout rootView,
      @Nullable AppCompatButton actionButton, @NonNull LoadingSpinner spinner,
      @NonNull AppCompatImageView iconView, @NonNull AppCompatTextView titleText,
      @NonNull AppCompatTextView subtitleText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.spinner = spinner;
    this.iconView = iconView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * parent supplies layout parameters only. It must be non-null if attachToParent is true, because
   * addView is called on it.
   */
  @NonNull
  public static LoadingButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.loading_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingButtonBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    int id;
    missingId: {
      // No null check follows this lookup, so a layout without action_button still binds. id is
      // reassigned before any break, so this id never appears in the error message.
      id = R.id.action_button;
      AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);

      // From here every lookup is required. For example, if caption is missing, id was last set to
      // R.id.caption, and the message names it.
      id = R.id.spinner_loading_button;
      LoadingSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.icon_view_loading_button;
      AppCompatImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.first_text;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.caption;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // The cast runs only after the required lookups pass, so a wrong root type surfaces as
      // ClassCastException, not as a missing view.
      return new LoadingButtonBinding((ConstraintLayout) rootView, actionButton, spinner, iconView,
          titleText, subtitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
