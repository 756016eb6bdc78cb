/*
 * Binds the splash screen layout. The navigation view, fragment container, offline banner and
 * splash view are required, and a separate banner and a loading spinner are optional. Both inflate
 * overloads build R.layout.splash_screen and call bind, which keeps the root as a plain View.
 * bannerView and loadingSpinner are null when absent, so callers check them before use.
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
import tv.accedo.one.app.customview.BannerView;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.NoInternetBannerView;
import tv.accedo.one.app.customview.SplashView;

public final class SplashScreenBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  /**
   * This field is distinct from noInternetBanner. It is found under R.id.banner_view_splash_screen
   * and may be null.
   */
  @Nullable
  public final BannerView bannerView;

  @NonNull
  public final View navigationView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @Nullable
  public final LoadingSpinner loadingSpinner;

  /**
   * Found under R.id.banner_view, the same id MainContainerBinding uses for its banner. Each
   * lookup is scoped to its own root, so the two layouts do not clash.
   */
  @NonNull
  public final NoInternetBannerView noInternetBanner;

  @NonNull
  public final SplashView splashView;

  public SplashScreenBinding(@NonNull View rootView, @Nullable BannerView bannerView,
      @Nullable LoadingSpinner loadingSpinner, @NonNull View navigationView,
      @NonNull FragmentContainerView fragmentContainer,
      @NonNull NoInternetBannerView noInternetBanner, @NonNull SplashView splashView) {
    this.rootView = rootView;
    this.bannerView = bannerView;
    this.navigationView = navigationView;
    this.fragmentContainer = fragmentContainer;
    this.loadingSpinner = loadingSpinner;
    this.noInternetBanner = noInternetBanner;
    this.splashView = splashView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attach set to false, the root gets no parent layout parameters and
    // addView is never reached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and calling addView afterwards still applies parent's
    // layout parameters. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.splash_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashScreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.banner_view_splash_screen;
      // This lookup and the spinner lookup are optional. Their ids are overwritten before any
      // break, so neither can appear in the exception.
      BannerView bannerView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.loading_spinner;
      LoadingSpinner loadingSpinner = ViewBindings.findChildViewById(rootView, id);

      id = R.id.navigation_view;
      // navigationView is requested only as a View, so any view type carrying this id satisfies it.
      View navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment_activity_main;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.banner_view;
      NoInternetBannerView noInternetBanner = ViewBindings.findChildViewById(rootView, id);
      if (noInternetBanner == null) {
        break missingId;
      }

      id = R.id.splash;
      SplashView splashView = ViewBindings.findChildViewById(rootView, id);
      if (splashView == null) {
        break missingId;
      }

      // The root is passed uncast, so a root of any View type is accepted.
      return new SplashScreenBinding(rootView, bannerView, loadingSpinner, navigationView,
          fragmentContainer, noInternetBanner, splashView);
    }
    // Reports the first missing required view. With navigationView missing, later required views
    // are not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
