/*
 * Binds the list_state layout, whose root must be a ConstraintLayout, to typed fields: two
 * buttons, a loading spinner, a navigation bar, a no-result view, a recycler view and two text
 * views. inflate inflates detached, optionally adds the view to parent, and delegates to bind,
 * which does all the lookups. Every child here is required: bind checks all eight in declaration
 * order and throws on the first one missing, so a built binding never holds a null field. The
 * fields are final, so they keep pointing at the views found at bind time.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.NoResultView;
import tv.accedo.one.app.customview.OneNavigationBar;

public final class ListStateBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton primaryButton;

  @NonNull
  public final AppCompatButton secondaryButton;

  @NonNull
  public final LoadingSpinner spinner;

  @NonNull
  public final OneNavigationBar navigationBar;

  @NonNull
  public final NoResultView noResultView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Found under R.id.title_text. subtitleText is found under R.id.title_view, so the ids, not the
   * field names, must match the layout.
   */
  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView subtitleText;

  public ListStateBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton primaryButton, @NonNull AppCompatButton secondaryButton,
      @NonNull LoadingSpinner spinner, @NonNull OneNavigationBar navigationBar,
      @NonNull NoResultView noResultView, @NonNull RecyclerView recyclerView,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView subtitleText) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.spinner = spinner;
    this.navigationBar = navigationBar;
    this.noResultView = noResultView;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false so the layout root is returned. parent then only shapes
   * layout parameters, and it must be non-null when attachToParent is true.
   */
  @NonNull
  public static ListStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListStateBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    int id;
    // Lookups run in the order the fields are declared, and the first null result breaks to the
    // throw. For example, with the spinner absent, id stays at R.id.loading_spinner, and the two
    // buttons already found are discarded.
    missingId: {
      id = R.id.primary_button;
      AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondary_button_list_state;
      AppCompatButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      LoadingSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.navigation_bar_list_state;
      OneNavigationBar navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.no_result_view;
      NoResultView noResultView = ViewBindings.findChildViewById(rootView, id);
      if (noResultView == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.title_text;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.title_view;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only here, after all eight lookups succeed.
      return new ListStateBinding((ConstraintLayout) rootView, primaryButton, secondaryButton,
          spinner, navigationBar, noResultView, recyclerView, titleText, subtitleText);
    }
    // getResourceName throws Resources.NotFoundException for an unknown id. Here id is always one
    // of the R.id values assigned above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
