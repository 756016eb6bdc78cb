/*
 * Binds the progress_recycler layout, whose root must be a ConstraintLayout, to a progress bar, a
 * recycler view, an image view and a frame layout found among its children. inflate inflates
 * detached, optionally adds the view to parent, and calls bind. All four children are required:
 * bind checks them in a fixed order and throws on the first one missing, so a built binding never
 * holds a null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class ProgressRecyclerBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final AppCompatImageView imageView;

  /**
   * Looked up under R.id.frame_layout, the same id the switch row binding uses for its frame
   * layout.
   */
  @NonNull
  public final FrameLayout container;

  public ProgressRecyclerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView,
      @NonNull AppCompatImageView imageView, @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.imageView = imageView;
    this.container = container;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * parent is used for layout parameters only. It must be non-null when attachToParent is true,
   * since addView is then called on it.
   */
  @NonNull
  public static ProgressRecyclerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.progress_recycler, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressRecyclerBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the id that is reported.
    int id;
    // A null lookup breaks to the throw below. For example, if end_icon is absent, id was last set
    // to R.id.end_icon, and that resource name is reported while the progress bar and recycler
    // view already found are discarded.
    missingId: {
      id = R.id.progress_bar_card_item2;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.end_icon;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.frame_layout;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // The cast runs only after all four lookups succeed, so a wrong root type shows up as
      // ClassCastException.
      return new ProgressRecyclerBinding((ConstraintLayout) rootView, progressBar, recyclerView,
          imageView, container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
