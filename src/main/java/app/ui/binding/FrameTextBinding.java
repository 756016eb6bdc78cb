/*
 * Binds a FrameLayout-rooted layout holding one required text view found under info_msg. inflate
 * creates the root detached, adds it to the parent only on request, and bind checks the child
 * before casting the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class FrameTextBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView infoMsg;

  public FrameTextBinding(@NonNull FrameLayout rootView, @NonNull AppCompatTextView infoMsg) {
    this.rootView = rootView;
    this.infoMsg = infoMsg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.frame_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameTextBinding bind(@NonNull View rootView) {
    // With a single lookup, any exception from this method that reports a missing view always
    // names info_msg.
    int id;
    missingId: {
      id = R.id.info_msg;
      AppCompatTextView infoMsg = ViewBindings.findChildViewById(rootView, id);
      if (infoMsg == null) {
        break missingId;
      }

      // The root cast runs after the lookup, so a non-FrameLayout root with the child present
      // fails here with ClassCastException.
      return new FrameTextBinding((FrameLayout) rootView, infoMsg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
