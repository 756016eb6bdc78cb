/*
 * Binds the progress_footer layout: a ConstraintLayout root holding a LinearLayoutCompat
 * container, a progress bar and three text views. inflate produces the views and bind resolves
 * each by id, in order. bind returns a binding only when all five are found and otherwise throws
 * with the name of the first one that is not.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class ProgressFooterBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayoutCompat footerContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatTextView titleView;

  @NonNull
  public final AppCompatTextView subtitleView;

  @NonNull
  public final AppCompatTextView footerView;

  public ProgressFooterBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat footerContainer, @NonNull ProgressBar progressBar,
      @NonNull AppCompatTextView titleView, @NonNull AppCompatTextView subtitleView,
      @NonNull AppCompatTextView footerView) {
    this.rootView = rootView;
    this.footerContainer = footerContainer;
    this.progressBar = progressBar;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.footerView = footerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the footer root. addView runs only if attachToParent is true, and
    // then parent must be non-null.
    View root = inflater.inflate(R.layout.progress_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressFooterBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each required lookup stores its id before searching, so a break carries that id to the
    // throw. For example, if txt_progress is missing, two lookups succeed and the message ends in
    // id/txt_progress.
    missingId: {
      id = R.id.btn_action;
      // The container field is resolved from id btn_action. The view with that id must be a
      // LinearLayoutCompat, or the assignment throws ClassCastException.
      LinearLayoutCompat footerContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerContainer == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The three text fields come from txt_period, txt_progress and title_view, in that order.
      id = R.id.txt_period;
      AppCompatTextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.txt_progress;
      AppCompatTextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.title_view;
      AppCompatTextView footerView = ViewBindings.findChildViewById(rootView, id);
      if (footerView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast.
      return new ProgressFooterBinding((ConstraintLayout) rootView, footerContainer, progressBar,
          titleView, subtitleView, footerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
