/*
 * Gives typed access to four views of a layout that is inflated straight into a caller's parent,
 * so the parent itself becomes the binding's root. inflate adds the layout's views to that parent
 * and then hands the parent to bind. bind finds each required child by id and either builds the
 * binding or throws, naming the first id it could not find. All fields are set once in the
 * constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class BarrierItemBinding implements ViewBinding {
  /**
   * Typed as plain View because this is whatever view was passed to bind, which after inflate is
   * the caller's parent rather than a view created by the layout.
   */
  @NonNull
  public final View rootView;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final AppCompatTextView lbl;

  @NonNull
  public final AppCompatImageView listItemCheckedIcon;

  @NonNull
  public final AppCompatTextView listItemTxt;

  public BarrierItemBinding(@NonNull View rootView, @NonNull Barrier barrier,
      @NonNull AppCompatTextView lbl, @NonNull AppCompatImageView listItemCheckedIcon,
      @NonNull AppCompatTextView listItemTxt) {
    this.rootView = rootView;
    this.barrier = barrier;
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
  public static BarrierItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is mandatory here because the layout's views are attached to it and it then
    // serves as the root; a null parent fails with the message "parent" before any inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a parent and no attach flag attaches the new views to that parent and returns
    // the parent, so bind must search the parent, not a detached view.
    inflater.inflate(R.layout.barrier_item, parent);
    return bind(parent);
  }

  @NonNull
  public static BarrierItemBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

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

      return new BarrierItemBinding(rootView, barrier, lbl, listItemCheckedIcon, listItemTxt);
    }
    // id still holds the last id tried, so the message names the child that failed; for example, a
    // missing list_item_checked_icon is reported even though barrier and lbl were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
