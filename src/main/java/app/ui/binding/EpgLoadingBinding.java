/*
 * Binds a LinearLayout-rooted loading layout that holds a spinner and a no-result view, both
 * required. inflate creates the root detached, adds it to the parent only when asked, then bind
 * resolves the two children before casting the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.epg.EpgNoResultView;

public final class EpgLoadingBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final EpgNoResultView noResultView;

  @NonNull
  public final LoadingSpinner spinner;

  /**
   * The constructor takes spinner before noResultView, the reverse of the field order, so
   * positional callers must follow the parameter list.
   */
  public EpgLoadingBinding(@NonNull LinearLayout rootView, @NonNull LoadingSpinner spinner,
      @NonNull EpgNoResultView noResultView) {
    this.rootView = rootView;
    this.spinner = spinner;
    this.noResultView = noResultView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpgLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent must be non-null, as addView is called on it.
    View root = inflater.inflate(R.layout.epg_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpgLoadingBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      // The spinner is checked first, so when both children are missing the message names
      // loading_spinner.
      id = R.id.loading_spinner;
      LoadingSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.no_result_view;
      EpgNoResultView noResultView = ViewBindings.findChildViewById(rootView, id);
      if (noResultView == null) {
        break missingId;
      }

      // The root is cast only after both lookups pass; a non-LinearLayout root with both children
      // present fails here with ClassCastException.
      return new EpgLoadingBinding((LinearLayout) rootView, spinner, noResultView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
