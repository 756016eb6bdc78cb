/*
 * Holds the two child views of the loading_nav layout, a LoadingSpinner and a OneNavigationBar,
 * under a RelativeLayout root. inflate builds the tree and passes its root to bind. bind resolves
 * the spinner, then the navigation bar, and throws a NullPointerException naming whichever is
 * missing first.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.OneNavigationBar;

public final class LoadingNavBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final OneNavigationBar navBar;

  @NonNull
  public final LoadingSpinner spinner;

  /**
   * The parameters put spinner before navBar, the reverse of the field order, and bind calls the
   * constructor in this order.
   */
  public LoadingNavBinding(@NonNull RelativeLayout rootView, @NonNull LoadingSpinner spinner,
      @NonNull OneNavigationBar navBar) {
    this.rootView = rootView;
    this.navBar = navBar;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding the root manually keeps the value passed to bind the layout
    // root in both cases. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.loading_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingNavBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    missingId: {
      id = R.id.spinner;
      LoadingSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.nav_bar;
      OneNavigationBar navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a RelativeLayout.
      return new LoadingNavBinding((RelativeLayout) rootView, spinner, navBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
