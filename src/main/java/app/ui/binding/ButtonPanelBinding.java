/*
 * Binds the button_panel layout: a LinearLayout root holding an action button, an image, a
 * navigation bar, a progress bar and four text views. inflate builds the layout and passes its
 * root to bind. bind looks up every child by id in a fixed order and either returns a binding
 * holding all of them or throws. All eight children are required, so a returned binding never
 * holds a null field and callers can use each one directly.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.OneNavigationBar;

public final class ButtonPanelBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatButton actionButton;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final OneNavigationBar navigationBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatTextView titleView;

  @NonNull
  public final AppCompatTextView subtitleView;

  @NonNull
  public final AppCompatTextView detailView;

  @NonNull
  public final AppCompatTextView footerView;

  public ButtonPanelBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton actionButton, @NonNull AppCompatImageView imageView,
      @NonNull OneNavigationBar navigationBar, @NonNull ProgressBar progressBar,
      @NonNull AppCompatTextView titleView, @NonNull AppCompatTextView subtitleView,
      @NonNull AppCompatTextView detailView, @NonNull AppCompatTextView footerView) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.imageView = imageView;
    this.navigationBar = navigationBar;
    this.progressBar = progressBar;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.detailView = detailView;
    this.footerView = footerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the panel's own root rather than parent. parent
    // can still supply layout params. The view is attached afterwards only on request, and then
    // parent must be non-null.
    View root = inflater.inflate(R.layout.button_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonPanelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each lookup stores its id first, so a break leaves id naming the view just found missing and
    // control falls to the throw below. Success returns from inside the block. For example, if
    // subtitle_view_button_panel is absent, the first five lookups pass, id holds that id, and the
    // message ends in id/subtitle_view_button_panel.
    missingId: {
      id = R.id.action_button_button_panel;
      // findChildViewById searches below the root. A view with this id but another type throws
      // ClassCastException at the assignment, not a missing-view error.
      AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.image_view_button_panel;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.navigation_bar;
      OneNavigationBar navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.title_view_button_panel;
      AppCompatTextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.subtitle_view_button_panel;
      AppCompatTextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.detail_view;
      AppCompatTextView detailView = ViewBindings.findChildViewById(rootView, id);
      if (detailView == null) {
        break missingId;
      }

      id = R.id.footer_view_button_panel;
      AppCompatTextView footerView = ViewBindings.findChildViewById(rootView, id);
      if (footerView == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout.
      return new ButtonPanelBinding((LinearLayout) rootView, actionButton, imageView, navigationBar,
          progressBar, titleView, subtitleView, detailView, footerView);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
