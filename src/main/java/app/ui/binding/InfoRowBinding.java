/*
 * Binds the info_row layout to a divider and four text views under a ConstraintLayout root.
 * Construction runs inflate, an optional attach, then bind. bind checks the children in a fixed
 * order and throws a NullPointerException naming the first id it cannot find, so a returned
 * binding has no null fields. The lookup ids match those used by InfoRowAltBinding, so both
 * layouts must define the same ids.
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

public final class InfoRowBinding implements ViewBinding {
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

  public InfoRowBinding(@NonNull ConstraintLayout rootView, @NonNull View dividerView,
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
  public static InfoRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent. The row is returned unattached and gets no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating detached keeps the return value equal to the row root. Attaching with
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.info_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // A missing child breaks out with id still set to it. For example, a row without summary_view
    // reports id/summary_view after three successful lookups.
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

      // The value text comes from the view with id subtitle_view.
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

      // Reached only when all five children exist. The root must be a ConstraintLayout for the
      // cast.
      return new InfoRowBinding((ConstraintLayout) rootView, dividerView, labelView, valueView,
          summaryView, hintView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
