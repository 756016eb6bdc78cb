/*
 * Binds the switch_row layout, whose root must be a CheckedConstraintLayout, to typed fields for
 * two guidelines, two icons, a progress bar, a frame layout, a nested content layout, a switch and
 * two text views. inflate inflates detached, optionally adds the view to parent, and delegates to
 * bind. bind requires all ten children and checks them in declaration order. The first null lookup
 * stops binding with an exception naming that id, so a built binding never holds a null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.CheckedConstraintLayout;

public final class SwitchRowBinding implements ViewBinding {
  @NonNull
  public final CheckedConstraintLayout rootView;

  /**
   * Looked up under R.id.bottom_guideline. The lookup id, not the field name, is what the layout
   * must contain.
   */
  @NonNull
  public final Guideline startGuideline;

  @NonNull
  public final AppCompatImageView startIcon;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Looked up under R.id.top_guideline_card_item; as with startGuideline, the field name does not
   * follow the id.
   */
  @NonNull
  public final Guideline endGuideline;

  @NonNull
  public final AppCompatImageView endIcon;

  @NonNull
  public final FrameLayout frameLayout;

  /**
   * A separate child found by R.id.content_layout, unlike the image card and navigation bindings,
   * where the content layout is the root itself.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final SwitchMaterial switchToggle;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView subtitleText;

  public SwitchRowBinding(@NonNull CheckedConstraintLayout rootView,
      @NonNull Guideline startGuideline, @NonNull AppCompatImageView startIcon,
      @NonNull ProgressBar progressBar, @NonNull Guideline endGuideline,
      @NonNull AppCompatImageView endIcon, @NonNull FrameLayout frameLayout,
      @NonNull ConstraintLayout contentLayout, @NonNull SwitchMaterial switchToggle,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView subtitleText) {
    this.rootView = rootView;
    this.startGuideline = startGuideline;
    this.startIcon = startIcon;
    this.progressBar = progressBar;
    this.endGuideline = endGuideline;
    this.endIcon = endIcon;
    this.frameLayout = frameLayout;
    this.contentLayout = contentLayout;
    this.switchToggle = switchToggle;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  @Override
  @NonNull
  public CheckedConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * parent gives layout parameters only. When attachToParent is true it must be non-null, because
   * addView is called on it.
   */
  @NonNull
  public static SwitchRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.switch_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwitchRowBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    int id;
    // Ten required lookups, each followed by a break on null. For example, if switch_toggle is
    // absent, id was last set to R.id.switch_toggle, so that name is reported and the seven views
    // already found are discarded.
    missingId: {
      id = R.id.bottom_guideline;
      Guideline startGuideline = ViewBindings.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = R.id.start_icon;
      AppCompatImageView startIcon = ViewBindings.findChildViewById(rootView, id);
      if (startIcon == null) {
        break missingId;
      }

      // Shares R.id.progress_bar_card_item2 with the progress recycler binding. Each binder
      // searches only its own root, so the shared id does not collide here.
      id = R.id.progress_bar_card_item2;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.top_guideline_card_item;
      Guideline endGuideline = ViewBindings.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }

      id = R.id.end_icon;
      AppCompatImageView endIcon = ViewBindings.findChildViewById(rootView, id);
      if (endIcon == null) {
        break missingId;
      }

      id = R.id.frame_layout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.content_layout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.switch_toggle;
      SwitchMaterial switchToggle = ViewBindings.findChildViewById(rootView, id);
      if (switchToggle == null) {
        break missingId;
      }

      id = R.id.title_text_switch_row;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // The root is cast to CheckedConstraintLayout only after all ten lookups succeed. A root of
      // another type throws ClassCastException here.
      return new SwitchRowBinding((CheckedConstraintLayout) rootView, startGuideline, startIcon,
          progressBar, endGuideline, endIcon, frameLayout, contentLayout, switchToggle, titleText,
          subtitleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
