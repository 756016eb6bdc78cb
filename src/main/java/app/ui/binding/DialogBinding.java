/*
 * Binds the dialog layout's FrameLayout root to eight child views: two buttons, a LinearLayout and
 * five text views. inflate creates the tree from R.layout.dialog and passes the root to bind. bind
 * resolves the children one by one and builds the instance only when all eight are found. A
 * missing child stops the lookups at once and raises a NullPointerException carrying that child's
 * resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;

public final class DialogBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final AppCompatButton button1;

  @NonNull
  public final AppCompatButton button2;

  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final TextView header;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  /**
   * buttons is taken last, although its field is declared fourth. bind passes arguments in this
   * parameter order, so adding a view means keeping the constructor and bind in step.
   */
  public DialogBinding(@NonNull FrameLayout rootView, @NonNull AppCompatButton button1,
      @NonNull AppCompatButton button2, @NonNull TextView detail, @NonNull TextView footerText,
      @NonNull TextView header, @NonNull TextView message, @NonNull TextView title,
      @NonNull LinearLayout buttons) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.detail = detail;
    this.footerText = footerText;
    this.header = header;
    this.message = message;
    this.title = title;
    this.buttons = buttons;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating without attaching means bind always receives the new layout root. With
    // attachToParent true, the root is added to parent afterwards, so parent must not be null.
    View root = inflater.inflate(R.layout.dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // The labeled block gives all eight checks a single exit. A break skips the return and falls
    // through to the throw below, where id is the last id assigned.
    missingId: {
      id = R.id.button1;
      AppCompatButton button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      AppCompatButton button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.footer_text;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // The header field comes from R.id.dialog_header, not from an id named header.
      id = R.id.dialog_header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a FrameLayout. Any other root type throws
      // ClassCastException here, even after every child was found.
      return new DialogBinding((FrameLayout) rootView, button1, button2, detail, footerText, header,
          message, title, buttons);
    }
    // getResourceName yields the package:type/entry form, so a missing title view is reported with
    // a name ending in id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
