/*
 * Binds the page_layout layout, whose root must be a FrameLayout, to a spinner, a navigation bar,
 * a no-result view, a swipe-refresh container and a page view. inflate inflates detached,
 * optionally adds the result to parent, and delegates to bind. bind requires three of the five
 * children and leaves the navigation bar and refresh layout null when they are absent. The first
 * missing required child stops binding with an exception naming its id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.NoResultView;
import tv.accedo.one.app.customview.OneNavigationBar;
import tv.accedo.one.dynamicui.components.page.OnePageView;

public final class PageLayoutBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final LoadingSpinner spinner;

  /**
   * Null when the layout lacks navigation_bar_page_layout; bind stores the lookup result
   * unchecked.
   */
  @Nullable
  public final OneNavigationBar navigationBar;

  @NonNull
  public final NoResultView noResultView;

  /**
   * Null when the layout lacks refresh_layout, so callers must check it before wiring refresh
   * handling.
   */
  @Nullable
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final OnePageView pageView;

  public PageLayoutBinding(@NonNull FrameLayout rootView, @NonNull LoadingSpinner spinner,
      @Nullable OneNavigationBar navigationBar, @NonNull NoResultView noResultView,
      @Nullable SwipeRefreshLayout refreshLayout, @NonNull OnePageView pageView) {
    this.rootView = rootView;
    this.spinner = spinner;
    this.navigationBar = navigationBar;
    this.noResultView = noResultView;
    this.refreshLayout = refreshLayout;
    this.pageView = pageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * parent provides layout parameters only. With attachToParent true it must be non-null, because
   * addView is called on it.
   */
  @NonNull
  public static PageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.page_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageLayoutBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    int id;
    missingId: {
      id = R.id.spinner_page_layout;
      LoadingSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // Optional: no break follows, and the next id assignment replaces this one before any check.
      id = R.id.navigation_bar_page_layout;
      OneNavigationBar navigationBar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.no_result_view_loading_page;
      NoResultView noResultView = ViewBindings.findChildViewById(rootView, id);
      if (noResultView == null) {
        break missingId;
      }

      // Also optional. A missing refresh layout never reaches the error message, because id is
      // reassigned to R.id.page_view_page_layout before the next check.
      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.page_view_page_layout;
      OnePageView pageView = ViewBindings.findChildViewById(rootView, id);
      if (pageView == null) {
        break missingId;
      }

      // Cast to FrameLayout only after the three required lookups pass.
      return new PageLayoutBinding((FrameLayout) rootView, spinner, navigationBar, noResultView,
          refreshLayout, pageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
