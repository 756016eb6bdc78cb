/*
 * Binds the navigation layout, whose root must be a ConstraintLayout, to a navigation bar and a
 * recycler view found among its children. The root is also exposed a second time as contentLayout.
 * inflate inflates detached, optionally adds the view to parent, and calls bind. Only the recycler
 * view is required; the navigation bar may be absent and is then stored as null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.OneNavigationBar;
import tv.accedo.one.app.more.MoreRecyclerView;

public final class NavigationBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * The same object as rootView; bind casts the root once and passes it for both.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  /**
   * Null when the layout has no navigation_bar_navigation child, because bind does not check this
   * lookup.
   */
  @Nullable
  public final OneNavigationBar navigationBar;

  @NonNull
  public final MoreRecyclerView moreRecyclerView;

  public NavigationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentLayout, @Nullable OneNavigationBar navigationBar,
      @NonNull MoreRecyclerView moreRecyclerView) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.navigationBar = navigationBar;
    this.moreRecyclerView = moreRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The cast of rootView runs before any lookup, so a root of another type fails with
   * ClassCastException even when every child exists.
   */
  @NonNull
  public static NavigationBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    ConstraintLayout contentLayout = (ConstraintLayout) rootView;
    int id;
    missingId: {
      // Optional lookup. id is overwritten by the next assignment before any break, so a missing
      // navigation bar is never reported.
      id = R.id.navigation_bar_navigation;
      OneNavigationBar navigationBar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.more_recycler_view;
      MoreRecyclerView moreRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (moreRecyclerView == null) {
        break missingId;
      }

      return new NavigationBinding((ConstraintLayout) rootView, contentLayout, navigationBar,
          moreRecyclerView);
    }
    // The only id that can reach this line is R.id.more_recycler_view, the one required lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
