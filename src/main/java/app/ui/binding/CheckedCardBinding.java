/*
 * Binds a card layout whose root is a CheckedConstraintLayout, exposing its action button, title,
 * icon, progress and period views. inflate builds the layout without attaching it, adds it to the
 * parent only on request, and passes the root to bind. bind looks up eight children by id in a
 * fixed order and stops at the first one missing with a NullPointerException naming that id. The
 * root's type is checked only by the cast in the final return.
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.CheckedConstraintLayout;

public final class CheckedCardBinding implements ViewBinding {
  @NonNull
  public final CheckedConstraintLayout rootView;

  /**
   * Looked up by the btn_action id, unlike bindings that reuse the root as their action view.
   */
  @NonNull
  public final LinearLayoutCompat btnAction;

  @NonNull
  public final AppCompatTextView cardTitle;

  @NonNull
  public final AppCompatImageView ivActionIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatTextView txtPeriod;

  @NonNull
  public final AppCompatTextView txtProgress;

  /**
   * Found under the title_view id, not an id matching the field name.
   */
  @NonNull
  public final AppCompatTextView txtTitle;

  @NonNull
  public final LinearLayout txtTitleHolder;

  public CheckedCardBinding(@NonNull CheckedConstraintLayout rootView,
      @NonNull LinearLayoutCompat btnAction, @NonNull AppCompatTextView cardTitle,
      @NonNull AppCompatImageView ivActionIcon, @NonNull ProgressBar progressBar,
      @NonNull AppCompatTextView txtPeriod, @NonNull AppCompatTextView txtProgress,
      @NonNull AppCompatTextView txtTitle, @NonNull LinearLayout txtTitleHolder) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.cardTitle = cardTitle;
    this.ivActionIcon = ivActionIcon;
    this.progressBar = progressBar;
    this.txtPeriod = txtPeriod;
    this.txtProgress = txtProgress;
    this.txtTitle = txtTitle;
    this.txtTitleHolder = txtTitleHolder;
  }

  @Override
  @NonNull
  public CheckedConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckedCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is deferred to the flag below; when attachToParent is true the parent must not be
    // null, since addView is called on it.
    View root = inflater.inflate(R.layout.checked_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckedCardBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported.
    int id;
    missingId: {
      id = R.id.btn_action;
      LinearLayoutCompat btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.card_title_checked_card;
      AppCompatTextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.iv_action_icon_checked_card;
      AppCompatImageView ivActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivActionIcon == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.txt_period;
      AppCompatTextView txtPeriod = ViewBindings.findChildViewById(rootView, id);
      if (txtPeriod == null) {
        break missingId;
      }

      id = R.id.txt_progress;
      AppCompatTextView txtProgress = ViewBindings.findChildViewById(rootView, id);
      if (txtProgress == null) {
        break missingId;
      }

      id = R.id.title_view;
      AppCompatTextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.txt_title_holder;
      LinearLayout txtTitleHolder = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleHolder == null) {
        break missingId;
      }

      // The cast runs only after all eight lookups pass, so a root of the wrong type surfaces as
      // ClassCastException only once every child was found.
      return new CheckedCardBinding((CheckedConstraintLayout) rootView, btnAction, cardTitle,
          ivActionIcon, progressBar, txtPeriod, txtProgress, txtTitle, txtTitleHolder);
    }
    // For example, a missing txt_period stops the block there, and the message names txt_period
    // even though the four earlier children were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
