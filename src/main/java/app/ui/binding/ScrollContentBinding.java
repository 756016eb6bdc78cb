/*
 * Binds the scroll_content layout, where some children are required and others may be absent. bind
 * looks up all ten children by id. The loading spinner, empty view, recycler view, footer text and
 * action button must exist. The close icon, navigation bar, title, subtitle and scroll view are
 * stored as found and may be null. Callers must null-check these nullable fields before use, and a
 * missing required view ends bind with a NullPointerException naming it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.NoResultView;
import tv.accedo.one.app.customview.OneNavigationBar;

public final class ScrollContentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @Nullable
  public final AppCompatImageView imageView;

  @Nullable
  public final OneNavigationBar navigationBar;

  @NonNull
  public final LoadingSpinner loadingSpinner;

  @NonNull
  public final NoResultView emptyView;

  @Nullable
  public final AppCompatTextView titleView;

  @Nullable
  public final AppCompatTextView subtitleView;

  @NonNull
  public final RecyclerView recyclerView;

  @Nullable
  public final ScrollView scrollView;

  @NonNull
  public final AppCompatTextView footerView;

  @NonNull
  public final AppCompatButton actionButton;

  public ScrollContentBinding(@NonNull ConstraintLayout rootView,
      @Nullable AppCompatImageView imageView, @Nullable OneNavigationBar navigationBar,
      @NonNull LoadingSpinner loadingSpinner, @NonNull NoResultView emptyView,
      @Nullable AppCompatTextView titleView, @Nullable AppCompatTextView subtitleView,
      @NonNull RecyclerView recyclerView, @Nullable ScrollView scrollView,
      @NonNull AppCompatTextView footerView, @NonNull AppCompatButton actionButton) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.navigationBar = navigationBar;
    this.loadingSpinner = loadingSpinner;
    this.emptyView = emptyView;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.recyclerView = recyclerView;
    this.scrollView = scrollView;
    this.footerView = footerView;
    this.actionButton = actionButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root itself. The later addView runs only on request
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.scroll_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollContentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing;
    // views absent from some layout variants are left null.
    int id;
    // Optional lookups also overwrite id but have no break, so whenever a break runs, id has just
    // been set to the required view that failed. For example, with close_icon and empty_view both
    // absent, the first break comes at empty_view and the message names id/empty_view, not
    // id/close_icon.
    missingId: {
      id = R.id.close_icon;
      // The image field is bound to close_icon. A null result here does not stop binding.
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.navigation_bar_scroll_content;
      OneNavigationBar navigationBar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.loading_spinner;
      LoadingSpinner loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.empty_view;
      NoResultView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.title_view_scroll_content;
      AppCompatTextView titleView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.subtitle_view_scroll_content;
      AppCompatTextView subtitleView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.recycler_view_scroll_content;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // scroll_view may be null, but if present it must be a ScrollView, or the assignment throws
      // ClassCastException.
      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.footer_view;
      AppCompatTextView footerView = ViewBindings.findChildViewById(rootView, id);
      if (footerView == null) {
        break missingId;
      }

      id = R.id.action_button_scroll_content;
      AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // Reached only when all five required views were found. The nullable arguments are passed
      // through as they are.
      return new ScrollContentBinding((ConstraintLayout) rootView, imageView, navigationBar,
          loadingSpinner, emptyView, titleView, subtitleView, recyclerView, scrollView, footerView,
          actionButton);
    }
    // getResourceName gives the package:type/entry form of the failing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
