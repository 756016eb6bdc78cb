/*
 * Holds the views of the search_results layout: a RelativeLayout root with a button, an edit text,
 * a loading spinner, a navigation bar, a RecyclerView and a text view. inflate creates the tree
 * and calls bind. bind looks up the six children in the constructor's order. It returns an
 * instance only when all exist and the root is a RelativeLayout, and otherwise throws with the
 * missing child's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.OneNavigationBar;

public final class SearchResultsBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton button;

  @NonNull
  public final AppCompatEditText edit;

  /**
   * Found under R.id.spinner; the field name loading does not match the id.
   */
  @NonNull
  public final LoadingSpinner loading;

  @NonNull
  public final OneNavigationBar navBar;

  /**
   * A RecyclerView found under R.id.pager_view.
   */
  @NonNull
  public final RecyclerView pagerView;

  @NonNull
  public final TextView text;

  public SearchResultsBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatButton button,
      @NonNull AppCompatEditText edit, @NonNull LoadingSpinner loading,
      @NonNull OneNavigationBar navBar, @NonNull RecyclerView pagerView,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.button = button;
    this.edit = edit;
    this.loading = loading;
    this.navBar = navBar;
    this.pagerView = pagerView;
    this.text = text;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here. The attach is done by addView afterwards,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.search_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchResultsBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // Each required lookup assigns id first, so the throw after the block names the view whose
    // lookup returned null. For example, a layout lacking pager_view fails with that name even
    // though button, edit, spinner and nav_bar were found.
    missingId: {
      id = R.id.button;
      AppCompatButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.edit;
      AppCompatEditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.spinner;
      LoadingSpinner loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.nav_bar;
      OneNavigationBar navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.pager_view;
      RecyclerView pagerView = ViewBindings.findChildViewById(rootView, id);
      if (pagerView == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a RelativeLayout, but only after all
      // six children were found.
      return new SearchResultsBinding((RelativeLayout) rootView, button, edit, loading, navBar,
          pagerView, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
