/*
 * Binds the player bottom bar: a close icon, primary and secondary Material buttons, an optional
 * button row and four guidelines, two of them optional, on a ConstraintLayout root. inflate builds
 * R.layout.player_bottom_bar and calls bind. bind finds children in a fixed order, casts the root
 * partway through, and returns a binding whose rootView and container are the same object.
 * buttonRow, endGuideline and startGuideline are null when absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import tv.accedo.one.app.R;

public final class PlayerBottomBarBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final AppCompatImageView closeIcon;

  @NonNull
  public final MaterialButton primaryButton;

  /**
   * Null when the inflated tree has no button row, since bind does not require it.
   */
  @Nullable
  public final LinearLayout buttonRow;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final Guideline bottomGuideline;

  @Nullable
  public final Guideline endGuideline;

  @Nullable
  public final Guideline startGuideline;

  @NonNull
  public final Guideline topGuideline;

  /**
   * Parameters follow bind's lookup order rather than the field order, so container, which is the
   * cast root, comes eighth.
   */
  public PlayerBottomBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView closeIcon, @NonNull Guideline bottomGuideline,
      @NonNull MaterialButton primaryButton, @Nullable Guideline endGuideline,
      @NonNull MaterialButton secondaryButton, @Nullable LinearLayout buttonRow,
      @NonNull ConstraintLayout container, @Nullable Guideline startGuideline,
      @NonNull Guideline topGuideline) {
    this.rootView = rootView;
    this.container = container;
    this.closeIcon = closeIcon;
    this.primaryButton = primaryButton;
    this.buttonRow = buttonRow;
    this.secondaryButton = secondaryButton;
    this.bottomGuideline = bottomGuideline;
    this.endGuideline = endGuideline;
    this.startGuideline = startGuideline;
    this.topGuideline = topGuideline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and calling addView afterwards still applies parent's
    // layout parameters. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.player_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerBottomBarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The required views, in order, are close icon, bottom guideline, primary button, secondary
    // button and top guideline. The end guideline, button row and start guideline are fetched
    // between them without checks.
    missingId: {
      id = R.id.close_icon;
      AppCompatImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
      if (closeIcon == null) {
        break missingId;
      }

      id = R.id.bottom_guideline_player_bottom_bar;
      Guideline bottomGuideline = ViewBindings.findChildViewById(rootView, id);
      if (bottomGuideline == null) {
        break missingId;
      }

      id = R.id.primary_button_player_bottom_bar;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.end_guideline;
      Guideline endGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.secondary_button;
      MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.button_row;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);

      // A root that is not a ConstraintLayout throws ClassCastException here. This happens after
      // the secondary button check but before the top guideline check.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.start_guideline;
      Guideline startGuideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.top_guideline;
      Guideline topGuideline = ViewBindings.findChildViewById(rootView, id);
      if (topGuideline == null) {
        break missingId;
      }

      // container fills both the rootView and container slots.
      return new PlayerBottomBarBinding(container, closeIcon, bottomGuideline, primaryButton,
          endGuideline, secondaryButton, buttonRow, container, startGuideline, topGuideline);
    }
    // Every break follows a required lookup, so id here never names one of the optional views.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
