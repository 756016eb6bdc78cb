/*
 * Wraps the content layout's views, including a nested InfoCardBinding for the included child
 * layout. inflate creates the tree from R.layout.content and defers to bind. bind casts the root
 * to ConstraintLayout, finds three guidelines and the included view, and binds that view with
 * InfoCardBinding.bind. rootView and layout refer to the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class ContentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final Guideline bottomGuideline;

  @NonNull
  public final InfoCardBinding includedLayout;

  @NonNull
  public final Guideline middleGuideline;

  @NonNull
  public final Guideline topGuideline;

  public ContentBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout layout,
      @NonNull Guideline bottomGuideline, @NonNull Guideline middleGuideline,
      @NonNull Guideline topGuideline, @NonNull InfoCardBinding includedLayout) {
    this.rootView = rootView;
    this.layout = layout;
    this.bottomGuideline = bottomGuideline;
    this.includedLayout = includedLayout;
    this.middleGuideline = middleGuideline;
    this.topGuideline = topGuideline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach set to false and then calling addView still gives the root
    // parent-derived layout parameters. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The cast runs before any lookup. A root of the wrong type therefore fails with
      // ClassCastException before any missing id can be reported.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.bottom_guideline_content;
      Guideline bottomGuideline = ViewBindings.findChildViewById(rootView, id);
      if (bottomGuideline == null) {
        break missingId;
      }

      id = R.id.middle_guideline;
      Guideline middleGuideline = ViewBindings.findChildViewById(rootView, id);
      if (middleGuideline == null) {
        break missingId;
      }

      id = R.id.top_guideline_content;
      Guideline topGuideline = ViewBindings.findChildViewById(rootView, id);
      if (topGuideline == null) {
        break missingId;
      }

      id = R.id.included_layout;
      // The included view is fetched as a plain View and then handed to InfoCardBinding.bind,
      // which holds the typed references to its inner views.
      View includedLayout = ViewBindings.findChildViewById(rootView, id);
      if (includedLayout == null) {
        break missingId;
      }
      InfoCardBinding binding_includedLayout = InfoCardBinding.bind(includedLayout);

      return new ContentBinding(layout, layout, bottomGuideline, middleGuideline, topGuideline,
          binding_includedLayout);
    }
    // This point is reached only through a break. id then holds the first missing view among the
    // bottom guideline, middle guideline, top guideline and included layout, checked in that
    // order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
