/*
 * Binds the loading page layout. The spinner and page view are required, while the no-result view,
 * content layout, navigation bar and refresh layout may be absent. inflate builds from
 * R.layout.loading_page and calls bind, which keeps the root as a plain View without casting it. A
 * nullable field holds null when its view is not in the inflated tree, so callers check it before
 * use.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.NoResultView;
import tv.accedo.one.app.customview.OneNavigationBar;
import tv.accedo.one.dynamicui.components.page.OnePageView;

public final class LoadingPageBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @Nullable
  public final ConstraintLayout contentLayout;

  @Nullable
  public final OneNavigationBar navigationBar;

  @NonNull
  public final LoadingSpinner loadingSpinner;

  @Nullable
  public final NoResultView noResultView;

  @NonNull
  public final OnePageView pageView;

  @Nullable
  public final SwipeRefreshLayout refreshLayout;

  public LoadingPageBinding(@NonNull View rootView, @NonNull LoadingSpinner loadingSpinner,
      @Nullable NoResultView noResultView, @Nullable ConstraintLayout contentLayout,
      @Nullable OneNavigationBar navigationBar, @NonNull OnePageView pageView,
      @Nullable SwipeRefreshLayout refreshLayout) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.navigationBar = navigationBar;
    this.loadingSpinner = loadingSpinner;
    this.noResultView = noResultView;
    this.pageView = pageView;
    this.refreshLayout = refreshLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and calling addView afterwards still applies parent's
    // layout parameters. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.loading_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingPageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The optional lookups also overwrite id, but every break directly follows a required lookup.
    // id therefore always names the missing required view: the spinner or the page view.
    missingId: {
      id = R.id.loading_spinner;
      LoadingSpinner loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      // There is no null check here. A missing no-result view is stored as null instead of
      // stopping the bind, and the same holds for the content layout, navigation bar and refresh
      // layout below.
      id = R.id.no_result_view_loading_page;
      NoResultView noResultView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.content_layout_loading_page;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.navigation_bar_loading_page;
      OneNavigationBar navigationBar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.page_view_loading_page;
      OnePageView pageView = ViewBindings.findChildViewById(rootView, id);
      if (pageView == null) {
        break missingId;
      }

      id = R.id.refresh_layout_loading_page;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);

      // The root is passed uncast, so a root of any View type is accepted.
      return new LoadingPageBinding(rootView, loadingSpinner, noResultView, contentLayout,
          navigationBar, pageView, refreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
