/*
 * Binds the tabbed_list layout: a ConstraintLayout root holding a loading spinner, a navigation
 * bar, a no-result view, a tab layout and a recycler view. inflate creates the views and bind
 * resolves the five children by id in a fixed order. All are required, so bind either returns a
 * binding with every field set or throws, naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.OneNavigationBar;
import tv.accedo.one.app.epg.EpgNoResultView;
import tv.accedo.one.dynamicui.components.containers.multiview.OneTabLayout;

public final class TabbedListBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LoadingSpinner loadingSpinner;

  @NonNull
  public final OneNavigationBar navigationBar;

  @NonNull
  public final EpgNoResultView emptyView;

  @NonNull
  public final OneTabLayout tabLayout;

  @NonNull
  public final RecyclerView recyclerView;

  public TabbedListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LoadingSpinner loadingSpinner, @NonNull OneNavigationBar navigationBar,
      @NonNull EpgNoResultView emptyView, @NonNull OneTabLayout tabLayout,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.loadingSpinner = loadingSpinner;
    this.navigationBar = navigationBar;
    this.emptyView = emptyView;
    this.tabLayout = tabLayout;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabbedListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the list's root. addView then runs only on request
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.tabbed_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabbedListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each id is stored before its lookup, so a break leaves it pointing at the missing view. For
    // example, without tab_layout the first three lookups pass and the message ends in
    // id/tab_layout.
    missingId: {
      id = R.id.loading_spinner;
      LoadingSpinner loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.navigation_bar;
      OneNavigationBar navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      // The emptyView field comes from no_result_view and must be an EpgNoResultView, or the
      // assignment throws ClassCastException.
      id = R.id.no_result_view;
      EpgNoResultView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      OneTabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.recycler_view_tabbed_list;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root.
      return new TabbedListBinding((ConstraintLayout) rootView, loadingSpinner, navigationBar,
          emptyView, tabLayout, recyclerView);
    }
    // getResourceName turns the numeric id into the package:type/entry name shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
