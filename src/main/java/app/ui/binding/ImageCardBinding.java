/*
 * Wraps a view inflated from image_card, whose root must be a ConstraintLayout, and exposes two
 * image views, a divider view and a text view found inside it. inflate uses the parent only for
 * layout parameters, optionally adds the result to the parent, then calls bind; bind can also be
 * called on its own with an existing view. Lookups run in a fixed order, and the first missing id
 * ends binding with an exception that names it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class ImageCardBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView leadingImage;

  /**
   * Refers to the same object as rootView, because bind passes the root for both constructor
   * arguments.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final AppCompatImageView trailingImage;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatTextView captionText;

  public ImageCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView leadingImage, @NonNull ConstraintLayout contentLayout,
      @NonNull AppCompatImageView trailingImage, @NonNull View divider,
      @NonNull AppCompatTextView captionText) {
    this.rootView = rootView;
    this.leadingImage = leadingImage;
    this.contentLayout = contentLayout;
    this.trailingImage = trailingImage;
    this.divider = divider;
    this.captionText = captionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false, so the returned view is the layout root, not parent. When
   * attachToParent is true, parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static ImageCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.image_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageCardBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    int id;
    // Each failed lookup breaks to the throw below. The cast of rootView runs only after
    // leading_image is found, so a missing leading image is reported before a wrong root type
    // would raise ClassCastException.
    missingId: {
      id = R.id.leading_image;
      AppCompatImageView leadingImage = ViewBindings.findChildViewById(rootView, id);
      if (leadingImage == null) {
        break missingId;
      }

      // The root view doubles as the content layout.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.trailing_image;
      AppCompatImageView trailingImage = ViewBindings.findChildViewById(rootView, id);
      if (trailingImage == null) {
        break missingId;
      }

      id = R.id.divider_image_card;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.title_view;
      AppCompatTextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      // contentLayout appears twice: once as the binding's root and once as its content layout
      // field.
      return new ImageCardBinding(contentLayout, leadingImage, contentLayout,
          trailingImage, divider, captionText);
    }
    // For example, with the divider absent, id was last set to R.id.divider_image_card, and that
    // resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
