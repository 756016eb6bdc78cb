/*
 * Binds a list screen with a loading spinner, navigation bar, no-result view and recycler view,
 * all required. inflate creates the root detached, adds it to the parent only when asked, and
 * passes it to bind. bind looks the four children up in a fixed order and throws on the first one
 * missing. The root is cast to ConstraintLayout only after every lookup passes.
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
import tv.accedo.one.app.customview.NoResultView;
import tv.accedo.one.app.customview.OneNavigationBar;

public final class ListScreenBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LoadingSpinner spinner;

  @NonNull
  public final OneNavigationBar navBar;

  @NonNull
  public final NoResultView noResultView;

  @NonNull
  public final RecyclerView recyclerView;

  public ListScreenBinding(@NonNull ConstraintLayout rootView, @NonNull LoadingSpinner spinner,
      @NonNull OneNavigationBar navBar, @NonNull NoResultView noResultView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.spinner = spinner;
    this.navBar = navBar;
    this.noResultView = noResultView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent must be non-null, as addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.list_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListScreenBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.loading_spinner;
      LoadingSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.navigation_bar;
      OneNavigationBar navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      // Looked up under no_result_view_list_screen, not the no_result_view id used by the EPG
      // bindings.
      id = R.id.no_result_view_list_screen;
      NoResultView noResultView = ViewBindings.findChildViewById(rootView, id);
      if (noResultView == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // A root of another type with all four children present fails here with ClassCastException.
      return new ListScreenBinding((ConstraintLayout) rootView, spinner, navBar, noResultView,
          recyclerView);
    }
    // For example, if the spinner and navigation bar are found but no_result_view_list_screen is
    // not, the message names that id and recycler_view is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
