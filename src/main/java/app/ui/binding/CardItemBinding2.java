/*
 * Gives typed access to the views of a card layout. inflate creates the layout, adds it to a
 * parent only when asked, and passes the new root to bind, which resolves the children by id. bind
 * treats the root view itself as the action button, so rootView and btnAction refer to the same
 * ConstraintLayout. Each of the nine child lookups must succeed; the first one that returns null
 * ends the lookup and raises a NullPointerException naming that resource.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class CardItemBinding2 implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Same object as rootView; bind takes it from the root cast and does not look it up by id.
   */
  @NonNull
  public final ConstraintLayout btnAction;

  @NonNull
  public final AppCompatImageView cardIcon;

  @NonNull
  public final ConstraintLayout cardImage;

  @NonNull
  public final AppCompatImageView cardMenu;

  @NonNull
  public final AppCompatTextView cardTitle;

  @NonNull
  public final AppCompatImageView ivActionIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatTextView txtPeriod;

  /**
   * A LinearLayout container found under txt_progress_card_item2, not a text view.
   */
  @NonNull
  public final LinearLayout txtProgress;

  /**
   * Found under the caption id, not an id matching the field name.
   */
  @NonNull
  public final AppCompatTextView txtTitle;

  public CardItemBinding2(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout btnAction, @NonNull AppCompatImageView cardIcon,
      @NonNull ConstraintLayout cardImage, @NonNull AppCompatImageView cardMenu,
      @NonNull AppCompatTextView cardTitle, @NonNull AppCompatImageView ivActionIcon,
      @NonNull ProgressBar progressBar, @NonNull AppCompatTextView txtPeriod,
      @NonNull LinearLayout txtProgress, @NonNull AppCompatTextView txtTitle) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.cardIcon = cardIcon;
    this.cardImage = cardImage;
    this.cardMenu = cardMenu;
    this.cardTitle = cardTitle;
    this.ivActionIcon = ivActionIcon;
    this.progressBar = progressBar;
    this.txtPeriod = txtPeriod;
    this.txtProgress = txtProgress;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardItemBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the parent supply the root's layout
    // parameters while leaving the add to the caller's flag; with attachToParent true the parent
    // must not be null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.card_item_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardItemBinding2 bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException even when every child exists.
      ConstraintLayout btnAction = (ConstraintLayout) rootView;

      id = R.id.card_icon;
      AppCompatImageView cardIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardIcon == null) {
        break missingId;
      }

      id = R.id.card_image;
      ConstraintLayout cardImage = ViewBindings.findChildViewById(rootView, id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.card_menu;
      AppCompatImageView cardMenu = ViewBindings.findChildViewById(rootView, id);
      if (cardMenu == null) {
        break missingId;
      }

      id = R.id.card_title_card_item2;
      AppCompatTextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.iv_action_icon;
      AppCompatImageView ivActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivActionIcon == null) {
        break missingId;
      }

      id = R.id.progress_bar_card_item2;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.txt_period_card_item2;
      AppCompatTextView txtPeriod = ViewBindings.findChildViewById(rootView, id);
      if (txtPeriod == null) {
        break missingId;
      }

      id = R.id.txt_progress_card_item2;
      LinearLayout txtProgress = ViewBindings.findChildViewById(rootView, id);
      if (txtProgress == null) {
        break missingId;
      }

      id = R.id.caption;
      AppCompatTextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      return new CardItemBinding2((ConstraintLayout) rootView, btnAction, cardIcon, cardImage,
          cardMenu, cardTitle, ivActionIcon, progressBar, txtPeriod, txtProgress, txtTitle);
    }
    // For example, if card_menu is absent, id was last set to R.id.card_menu, so that name appears
    // in the message even though card_icon and card_image were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
