/*
 * Binds the info_row_alt layout: a ConstraintLayout with a divider and four text views, all
 * required. The one-argument inflate forwards with no parent and no attaching. The three-argument
 * form inflates, optionally attaches and hands the root to bind, which returns only when every
 * child is found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class InfoRowAltBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final View dividerView;

  @NonNull
  public final AppCompatTextView labelView;

  @NonNull
  public final AppCompatTextView valueView;

  @NonNull
  public final AppCompatTextView summaryView;

  @NonNull
  public final AppCompatTextView hintView;

  public InfoRowAltBinding(@NonNull ConstraintLayout rootView, @NonNull View dividerView,
      @NonNull AppCompatTextView labelView, @NonNull AppCompatTextView valueView,
      @NonNull AppCompatTextView summaryView, @NonNull AppCompatTextView hintView) {
    this.rootView = rootView;
    this.dividerView = dividerView;
    this.labelView = labelView;
    this.valueView = valueView;
    this.summaryView = summaryView;
    this.hintView = hintView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoRowAltBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout params from a container. attachToParent
    // false keeps the later addView from running.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoRowAltBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the row's root instead of parent. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.info_row_alt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoRowAltBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in field order and id always holds the current one, so the exception names the
    // first missing view. For example, if only hint_view is absent, four lookups succeed before
    // the break.
    missingId: {
      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.label_view;
      AppCompatTextView labelView = ViewBindings.findChildViewById(rootView, id);
      if (labelView == null) {
        break missingId;
      }

      // valueView is looked up by subtitle_view, so that is the id the layout must contain.
      id = R.id.subtitle_view;
      AppCompatTextView valueView = ViewBindings.findChildViewById(rootView, id);
      if (valueView == null) {
        break missingId;
      }

      id = R.id.summary_view;
      AppCompatTextView summaryView = ViewBindings.findChildViewById(rootView, id);
      if (summaryView == null) {
        break missingId;
      }

      id = R.id.hint_view;
      AppCompatTextView hintView = ViewBindings.findChildViewById(rootView, id);
      if (hintView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout.
      return new InfoRowAltBinding((ConstraintLayout) rootView, dividerView, labelView, valueView,
          summaryView, hintView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
