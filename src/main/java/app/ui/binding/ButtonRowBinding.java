/*
 * Holds typed references to a button, two text views and an image view inside a parent view group,
 * so callers reach them without repeated lookups. inflate adds the button_row layout straight into
 * the given parent and hands that same parent to bind, so the parent becomes the binding's root.
 * bind looks up each child by id in a fixed order. It either builds the binding or throws, naming
 * the first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import tv.accedo.one.app.R;

public final class ButtonRowBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final MaterialButton button;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatImageView iconView;

  @NonNull
  public final AppCompatTextView subtitleText;

  public ButtonRowBinding(@NonNull View rootView, @NonNull MaterialButton button,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatImageView iconView,
      @NonNull AppCompatTextView subtitleText) {
    this.rootView = rootView;
    this.button = button;
    this.titleText = titleText;
    this.iconView = iconView;
    this.subtitleText = subtitleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * The two-argument inflate attaches the inflated views to root and returns root, which is why
   * its result is ignored and root itself is bound. There is no way to inflate detached. A null
   * root is rejected with a NullPointerException carrying "parent" before any inflation.
   */
  @NonNull
  public static ButtonRowBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup root) {
    if (root == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.button_row, root);
    return bind(root);
  }

  @NonNull
  public static ButtonRowBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    int id;
    // A failed lookup breaks out of this block to the throw below, skipping the return. The
    // binding is built only when all four lookups succeed.
    missingId: {
      id = R.id.button_button_row;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.lbl;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.list_item_checked_icon;
      AppCompatImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.list_item_txt;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      return new ButtonRowBinding(rootView, button, titleText, iconView, subtitleText);
    }
    // id still holds the last id tried. For example, if lbl is absent, the break leaves id at
    // R.id.lbl, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
