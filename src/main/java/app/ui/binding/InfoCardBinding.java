/*
 * Wraps the info_card layout: the ConstraintLayout root plus six child views, with the root also
 * exposed as card. inflate creates the tree and hands its root to bind. bind finds each child by
 * id, stops at the first one absent and throws with its resource name; otherwise it builds the
 * instance. When built by bind, rootView and card hold the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;

public final class InfoCardBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout card;

  @NonNull
  public final TextView desc;

  @NonNull
  public final ConstraintLayout footer;

  @NonNull
  public final FrameLayout icon;

  @NonNull
  public final AppCompatImageView imageview;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  /**
   * The parameter order (imageview first, card last) differs from the field order. bind depends on
   * this order and passes the root twice, as rootView and as card.
   */
  public InfoCardBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView imageview,
      @NonNull FrameLayout icon, @NonNull ConstraintLayout footer, @NonNull TextView desc,
      @NonNull TextView title, @NonNull TextView text, @NonNull ConstraintLayout card) {
    this.rootView = rootView;
    this.card = card;
    this.desc = desc;
    this.footer = footer;
    this.icon = icon;
    this.imageview = imageview;
    this.text = text;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null since addView is called on it. With false,
    // parent may be null and the root stays detached.
    View root = inflater.inflate(R.layout.info_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoCardBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    missingId: {
      id = R.id.imageview;
      AppCompatImageView imageview = ViewBindings.findChildViewById(rootView, id);
      if (imageview == null) {
        break missingId;
      }

      // The icon field is a FrameLayout found under R.id.icon_container, and title below comes
      // from R.id.card_title.
      id = R.id.icon_container;
      FrameLayout icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.footer;
      ConstraintLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.card_title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The card is the root view itself.
      ConstraintLayout card = (ConstraintLayout) rootView;

      // The root cast just above fills both the rootView and card slots. That cast throws
      // ClassCastException if the layout root is not a ConstraintLayout.
      return new InfoCardBinding(card, imageview, icon, footer, desc, title, text, card);
    }
    // Reached only through a break, with id naming the failed lookup. For example, desc is named
    // if imageview, icon_container and footer were found but desc was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
