/*
 * Binds the tag_list layout's ConstraintLayout root to a FlexboxLayout, a title text view and an
 * expand icon. inflate builds the tree and calls bind. bind resolves the three children in turn
 * and either returns a filled instance or throws a NullPointerException naming the first missing
 * id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;

import tv.accedo.one.app.R;

public final class TagListBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView expandIcon;

  @NonNull
  public final FlexboxLayout flexboxLayout;

  @NonNull
  public final TextView title;

  /**
   * Takes flexboxLayout, title and expandIcon in the order bind finds them, not in the field
   * order.
   */
  public TagListBinding(@NonNull ConstraintLayout rootView, @NonNull FlexboxLayout flexboxLayout,
      @NonNull TextView title, @NonNull ImageView expandIcon) {
    this.rootView = rootView;
    this.expandIcon = expandIcon;
    this.flexboxLayout = flexboxLayout;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TagListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates unattached so bind gets the layout root. If attachToParent is true, parent must be
    // non-null for addView.
    View root = inflater.inflate(R.layout.tag_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TagListBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    missingId: {
      id = R.id.flexbox_layout;
      FlexboxLayout flexboxLayout = ViewBindings.findChildViewById(rootView, id);
      if (flexboxLayout == null) {
        break missingId;
      }

      // The title field is read from R.id.tag_list_title.
      id = R.id.tag_list_title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.expand_icon;
      ImageView expandIcon = ViewBindings.findChildViewById(rootView, id);
      if (expandIcon == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new TagListBinding((ConstraintLayout) rootView, flexboxLayout, title, expandIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
