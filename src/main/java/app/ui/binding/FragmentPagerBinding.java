/*
 * Binds the fragment_pager layout to one required fragment container and one optional second
 * container. bind fails only when the first is absent. The second is stored as found, possibly
 * null, so callers must null-check it before use.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class FragmentPagerBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final FragmentContainerView fragmentPagerContainer1;

  @Nullable
  public final FragmentContainerView fragmentPagerContainer2;

  public FragmentPagerBinding(@NonNull View rootView,
      @NonNull FragmentContainerView fragmentPagerContainer1,
      @Nullable FragmentContainerView fragmentPagerContainer2) {
    this.rootView = rootView;
    this.fragmentPagerContainer1 = fragmentPagerContainer1;
    this.fragmentPagerContainer2 = fragmentPagerContainer2;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the layout root itself. Attaching happens afterwards only on
    // request and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPagerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing;
    // the second container is absent from some layout variants and may be null.
    int id;
    missingId: {
      id = R.id.container;
      FragmentContainerView fragmentPagerContainer1 = ViewBindings.findChildViewById(rootView, id);
      if (fragmentPagerContainer1 == null) {
        break missingId;
      }

      // No break follows this lookup, so the throw below is reached only from the container check
      // and always names id/container.
      id = R.id.right_container;
      FragmentContainerView fragmentPagerContainer2 = ViewBindings.findChildViewById(rootView, id);

      // The root is kept as a plain View with no cast, so any root type is accepted.
      return new FragmentPagerBinding(rootView, fragmentPagerContainer1, fragmentPagerContainer2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
