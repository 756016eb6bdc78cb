/*
 * Binds the search_page layout, whose root is kept as a plain View without a cast. Three children
 * (example, page_view, empty_text) are required. The three guidelines and the navigation bar are
 * looked up but may be null, as their @Nullable fields show. bind throws a NullPointerException
 * naming the first missing required view; otherwise it returns an instance whose optional fields
 * may hold null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.OneNavigationBar;
import tv.accedo.one.dynamicui.components.page.OnePageView;

public final class SearchPageBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  /**
   * Null when the inflated layout has no view with R.id.bottom_guide, so callers must check before
   * use.
   */
  @Nullable
  public final Guideline bottomGuide;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final AppCompatEditText example;

  @Nullable
  public final Guideline guideline;

  /**
   * Found under R.id.page_nav_bar, and null when the layout lacks that view.
   */
  @Nullable
  public final OneNavigationBar navBar;

  @NonNull
  public final OnePageView pageView;

  @Nullable
  public final Guideline topGuide;

  public SearchPageBinding(@NonNull View rootView, @Nullable Guideline bottomGuide,
      @NonNull AppCompatEditText example, @Nullable OneNavigationBar navBar,
      @NonNull OnePageView pageView, @NonNull TextView emptyText, @Nullable Guideline guideline,
      @Nullable Guideline topGuide) {
    this.rootView = rootView;
    this.bottomGuide = bottomGuide;
    this.emptyText = emptyText;
    this.example = example;
    this.guideline = guideline;
    this.navBar = navBar;
    this.pageView = pageView;
    this.topGuide = topGuide;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.search_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchPageBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id;
    // the guidelines and the navigation bar are optional.
    int id;
    missingId: {
      // Optional lookups pass their id directly and leave id untouched, so they never change which
      // view a later error names.
      Guideline bottomGuide = ViewBindings.findChildViewById(rootView, R.id.bottom_guide);

      id = R.id.example;
      AppCompatEditText example = ViewBindings.findChildViewById(rootView, id);
      if (example == null) {
        break missingId;
      }

      OneNavigationBar navBar = ViewBindings.findChildViewById(rootView, R.id.page_nav_bar);

      // For example, if example is found but page_view is not, id is R.id.page_view at the break.
      // This holds even though the optional nav bar lookup ran in between.
      id = R.id.page_view;
      OnePageView pageView = ViewBindings.findChildViewById(rootView, id);
      if (pageView == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      Guideline guideline = ViewBindings.findChildViewById(rootView, R.id.guideline);

      Guideline topGuide = ViewBindings.findChildViewById(rootView, R.id.top_guide);

      // rootView is passed uncast, so any root view type is accepted; only the children's types
      // are checked.
      return new SearchPageBinding(rootView, bottomGuide, example, navBar, pageView, emptyText,
          guideline, topGuide);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
