/*
 * Binds a FrameLayout-rooted layout with one image view and one text view. The root also serves as
 * imageFocus, so both fields reference the same FrameLayout. bind casts the root first, then
 * requires both children, throwing at the first missing id. inflate attaches to the parent only
 * when asked.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class ImageTextBinding2 implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  /**
   * Same instance as rootView; bind passes the cast root for both arguments.
   */
  @NonNull
  public final FrameLayout imageFocus;

  @NonNull
  public final AppCompatImageView menuItemImg;

  @NonNull
  public final AppCompatTextView menuItemTxt;

  public ImageTextBinding2(@NonNull FrameLayout rootView, @NonNull FrameLayout imageFocus,
      @NonNull AppCompatImageView menuItemImg, @NonNull AppCompatTextView menuItemTxt) {
    this.rootView = rootView;
    this.imageFocus = imageFocus;
    this.menuItemImg = menuItemImg;
    this.menuItemTxt = menuItemTxt;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageTextBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.image_text_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageTextBinding2 bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      // The cast comes before the lookups, so a root that is not a FrameLayout fails with
      // ClassCastException even when both children exist.
      FrameLayout imageFocus = (FrameLayout) rootView;

      id = R.id.image_view;
      AppCompatImageView menuItemImg = ViewBindings.findChildViewById(rootView, id);
      if (menuItemImg == null) {
        break missingId;
      }

      // The text view is found under zoning_ajustment_checker, the same id the EPG screen binding
      // uses for an optional view; the field name does not match the id.
      id = R.id.zoning_ajustment_checker;
      AppCompatTextView menuItemTxt = ViewBindings.findChildViewById(rootView, id);
      if (menuItemTxt == null) {
        break missingId;
      }

      return new ImageTextBinding2(imageFocus, imageFocus, menuItemImg, menuItemTxt);
    }
    // For example, if image_view is found but zoning_ajustment_checker is not, id holds the latter
    // and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
