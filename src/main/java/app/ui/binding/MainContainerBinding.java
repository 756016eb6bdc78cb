/*
 * Binds the main container layout: a route button, an offline banner, two images, a linear layout
 * and a fragment container inside a FrameLayout root. Both inflate overloads build
 * R.layout.main_container, and the one-argument form uses no parent and no attachment. bind checks
 * six children and casts the root, so rootView and frameLayout end up as the same object. Every
 * field is required, so a failed lookup throws instead of returning.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentContainerView;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.NoInternetBannerView;

public final class MainContainerBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final NoInternetBannerView bannerView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final AppCompatImageView secondImage;

  @NonNull
  public final MediaRouteButton routeButton;

  public MainContainerBinding(@NonNull FrameLayout rootView, @NonNull MediaRouteButton routeButton,
      @NonNull NoInternetBannerView bannerView, @NonNull AppCompatImageView imageView,
      @NonNull FrameLayout frameLayout, @NonNull LinearLayout linearLayout,
      @NonNull AppCompatImageView secondImage, @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.frameLayout = frameLayout;
    this.bannerView = bannerView;
    this.fragmentContainer = fragmentContainer;
    this.imageView = imageView;
    this.linearLayout = linearLayout;
    this.secondImage = secondImage;
    this.routeButton = routeButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainContainerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater has no parent layout parameters to apply to the root. The
    // false flag keeps the three-argument form from calling addView on null.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and calling addView afterwards still applies parent's
    // layout parameters. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.main_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainContainerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The order is route button, banner, first image, root cast, linear layout, second image, then
    // fragment container. The first missing view in this order is the one reported.
    missingId: {
      id = R.id.route_button;
      MediaRouteButton routeButton = ViewBindings.findChildViewById(rootView, id);
      if (routeButton == null) {
        break missingId;
      }

      id = R.id.banner_view;
      NoInternetBannerView bannerView = ViewBindings.findChildViewById(rootView, id);
      if (bannerView == null) {
        break missingId;
      }

      id = R.id.image_view_main_container;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The cast sits between lookups. If the root is not a FrameLayout, ClassCastException is
      // thrown even when a later child, such as the fragment container, is also missing.
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.linear_layout_main_container;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.second_image;
      AppCompatImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = R.id.fragment_container_main_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // frameLayout is passed twice, once as rootView and once for the frameLayout field.
      return new MainContainerBinding(frameLayout, routeButton, bannerView, imageView,
          frameLayout, linearLayout, secondImage, fragmentContainer);
    }
    // Every break follows a null check, so id here names the first absent child and
    // getResourceName makes it readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
