/*
 * Binds a layout that is inflated directly into a given parent, which then acts as the root. It
 * requires three children, looked up by the lbl, list_item_checked_icon and list_item_txt ids.
 * inflate attaches the layout's views to the parent and passes the parent to bind. bind builds the
 * binding or throws, naming the first missing id.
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
import tv.accedo.one.app.R;

public final class ItemInfoBinding implements ViewBinding {
  /**
   * Typed as View because it is the view handed to bind, which after inflate is the caller's
   * parent.
   */
  @NonNull
  public final View rootView;

  @NonNull
  public final AppCompatTextView lbl;

  @NonNull
  public final AppCompatImageView listItemCheckedIcon;

  @NonNull
  public final AppCompatTextView listItemTxt;

  public ItemInfoBinding(@NonNull View rootView, @NonNull AppCompatTextView lbl,
      @NonNull AppCompatImageView listItemCheckedIcon, @NonNull AppCompatTextView listItemTxt) {
    this.rootView = rootView;
    this.lbl = lbl;
    this.listItemCheckedIcon = listItemCheckedIcon;
    this.listItemTxt = listItemTxt;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInfoBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The parent becomes the root, so a null parent is rejected with the message "parent" before
    // inflating.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a parent and no attach flag attaches the new views to it, so bind searches
    // the parent for the children.
    inflater.inflate(R.layout.item_info, parent);
    return bind(parent);
  }

  @NonNull
  public static ItemInfoBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.lbl;
      AppCompatTextView lbl = ViewBindings.findChildViewById(rootView, id);
      if (lbl == null) {
        break missingId;
      }

      id = R.id.list_item_checked_icon;
      AppCompatImageView listItemCheckedIcon = ViewBindings.findChildViewById(rootView, id);
      if (listItemCheckedIcon == null) {
        break missingId;
      }

      id = R.id.list_item_txt;
      AppCompatTextView listItemTxt = ViewBindings.findChildViewById(rootView, id);
      if (listItemTxt == null) {
        break missingId;
      }

      return new ItemInfoBinding(rootView, lbl, listItemCheckedIcon, listItemTxt);
    }
    // For example, if lbl is found but list_item_checked_icon is not, id was last set to that
    // icon's id and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
