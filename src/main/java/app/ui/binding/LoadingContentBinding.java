/*
 * Binds the loading_content layout: a ConstraintLayout root with a button, nested layouts, an
 * image, an icon, a loading spinner, a scroll view and two text views. bind looks up eight
 * children by id in order, stops at the first absent one, and builds the binding only when all are
 * present. The root itself is stored twice, as rootView and as contentLayout. Both fields
 * therefore refer to the same view, and changes through one are seen through the other.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;

public final class LoadingContentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton button;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ConstraintLayout headerLayout;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final LoadingSpinner loadingSpinner;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final AppCompatTextView titleView;

  @NonNull
  public final AppCompatTextView subtitleView;

  public LoadingContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton button, @NonNull ConstraintLayout contentLayout,
      @NonNull LinearLayout linearLayout, @NonNull ConstraintLayout headerLayout,
      @NonNull AppCompatImageView imageView, @NonNull ImageView iconView,
      @NonNull LoadingSpinner loadingSpinner, @NonNull NestedScrollView scrollView,
      @NonNull AppCompatTextView titleView, @NonNull AppCompatTextView subtitleView) {
    this.rootView = rootView;
    this.button = button;
    this.contentLayout = contentLayout;
    this.linearLayout = linearLayout;
    this.headerLayout = headerLayout;
    this.imageView = imageView;
    this.iconView = iconView;
    this.loadingSpinner = loadingSpinner;
    this.scrollView = scrollView;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root for bind. Attaching is left to addView, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.loading_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingContentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is set before each lookup and a break exits with it unchanged, so the message below names
    // the first missing child. For example, with scroll_view absent, six lookups pass and the
    // message ends in id/scroll_view.
    missingId: {
      id = R.id.button_loading_content;
      AppCompatButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // contentLayout is the root cast, not a child lookup, so it cannot be missing and id is not
      // reassigned. A root that is not a ConstraintLayout throws ClassCastException here.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.linear_layout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.header_layout;
      ConstraintLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.image_view_loading_content;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.icon_view_loading_content;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      LoadingSpinner loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // titleView and subtitleView are found through label_view and subtitle_view, so the layout
      // must use these ids.
      id = R.id.label_view;
      AppCompatTextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.subtitle_view;
      AppCompatTextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      // Every required check has passed at this point, so no argument is null, matching the
      // constructor's NonNull parameters.
      return new LoadingContentBinding(contentLayout, button, contentLayout, linearLayout,
          headerLayout, imageView, iconView, loadingSpinner, scrollView, titleView, subtitleView);
    }
    // getResourceName maps the numeric id back to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
