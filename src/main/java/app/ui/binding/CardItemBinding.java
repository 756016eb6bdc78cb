/*
 * Holds typed references to the card item layout's views so callers can reach them without
 * repeated id lookups. inflate builds the tree from R.layout.card_item and hands the root to bind.
 * bind looks up each required child by id, casts the root to FrameLayout and passes everything to
 * the constructor. The rootView and container fields end up as the same FrameLayout object. If a
 * required child is missing, bind throws instead of returning a partly filled binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class CardItemBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final AppCompatTextView titleView;

  @NonNull
  public final Guideline bottomGuideline;

  @NonNull
  public final Guideline topGuideline;

  /**
   * The parameter order differs from the field declaration order, so any caller other than bind
   * must follow this parameter list, not the fields.
   */
  public CardItemBinding(@NonNull FrameLayout rootView, @NonNull ConstraintLayout layout,
      @NonNull AppCompatImageView imageView, @NonNull Guideline bottomGuideline,
      @NonNull AppCompatTextView titleView, @NonNull Guideline topGuideline,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.container = container;
    this.layout = layout;
    this.imageView = imageView;
    this.titleView = titleView;
    this.bottomGuideline = bottomGuideline;
    this.topGuideline = topGuideline;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater apply parent's layout parameters
    // while attachment waits for the next step. A true attachToParent needs a non-null parent,
    // because addView is then called on it.
    View root = inflater.inflate(R.layout.card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup first stores its id in id, so a break leaves id naming the first missing view.
    // The order is layout, image, bottom guideline, title, then top guideline.
    missingId: {
      id = R.id.layout;
      ConstraintLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.image_view_card_item;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.bottom_guideline;
      Guideline bottomGuideline = ViewBindings.findChildViewById(rootView, id);
      if (bottomGuideline == null) {
        break missingId;
      }

      id = R.id.title_view_card_item;
      AppCompatTextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.top_guideline_card_item;
      Guideline topGuideline = ViewBindings.findChildViewById(rootView, id);
      if (topGuideline == null) {
        break missingId;
      }

      // The root is cast only after all five children are found. A root that is not a FrameLayout
      // throws ClassCastException here rather than the missing-view exception.
      FrameLayout container = (FrameLayout) rootView;

      return new CardItemBinding(container, layout, imageView, bottomGuideline, titleView,
          topGuideline, container);
    }
    // getResourceName turns the numeric id that was held when the block was left into a readable
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
