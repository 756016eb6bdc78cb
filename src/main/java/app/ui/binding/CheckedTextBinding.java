/*
 * Wraps a layout made of a single checked text view, so the root and the only bound view are the
 * same object and no child lookup takes place.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.viewbinding.ViewBinding;
import tv.accedo.one.app.R;

public final class CheckedTextBinding implements ViewBinding {
  @NonNull
  public final AppCompatCheckedTextView rootView;

  /**
   * Same instance as rootView; bind passes the cast root for both constructor arguments.
   */
  @NonNull
  public final AppCompatCheckedTextView checkedItem;

  public CheckedTextBinding(@NonNull AppCompatCheckedTextView rootView,
      @NonNull AppCompatCheckedTextView checkedItem) {
    this.rootView = rootView;
    this.checkedItem = checkedItem;
  }

  @Override
  @NonNull
  public AppCompatCheckedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckedTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true a null parent fails at addView.
    View root = inflater.inflate(R.layout.checked_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckedTextBinding bind(@NonNull View rootView) {
    // A null root is rejected explicitly with the message "rootView"; a root of any other type
    // fails at the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    AppCompatCheckedTextView checkedItem = (AppCompatCheckedTextView) rootView;

    return new CheckedTextBinding(checkedItem, checkedItem);
  }
}
