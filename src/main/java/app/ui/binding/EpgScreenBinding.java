/*
 * Binds the EPG screen layout, in which eight views are @Nullable and seven are required. bind
 * looks up all fifteen children in one fixed order. Optional views are stored as found, possibly
 * null, while any required lookup that returns null ends the block and throws with that id's name.
 * Callers must null-check the @Nullable fields before use. inflate creates the root detached and
 * attaches it only when asked.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.OneNavigationBar;
import tv.accedo.one.app.epg.EpgNoResultView;
import tv.accedo.one.app.epg.schedule.EpgRecyclerView;

public final class EpgScreenBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @Nullable
  public final View border;

  @Nullable
  public final Guideline headerBottom;

  @Nullable
  public final Guideline headerEnd;

  @Nullable
  public final Guideline headerStart;

  @Nullable
  public final Guideline headerTop;

  /**
   * Found under the image_view id.
   */
  @Nullable
  public final AppCompatImageView headerTvIcon;

  @NonNull
  public final LoadingSpinner loadingView;

  @NonNull
  public final OneNavigationBar navBar;

  @NonNull
  public final EpgNoResultView noResultView;

  @Nullable
  public final RecyclerView recyclerView;

  @NonNull
  public final EpgRecyclerView uiChannels;

  @NonNull
  public final EpgRecyclerView uiPrograms;

  /**
   * Found under the fragment_container id.
   */
  @NonNull
  public final FragmentContainerView videoPlayerContainer;

  @NonNull
  public final FrameLayout videoPlayerView;

  /**
   * Found under zoning_ajustment_checker and may be null.
   */
  @Nullable
  public final AppCompatTextView zoningAjustmentChecker;

  public EpgScreenBinding(@NonNull ConstraintLayout rootView, @Nullable View border,
      @Nullable Guideline headerBottom, @Nullable Guideline headerEnd,
      @Nullable Guideline headerStart, @Nullable Guideline headerTop,
      @Nullable AppCompatImageView headerTvIcon, @NonNull LoadingSpinner loadingView,
      @NonNull OneNavigationBar navBar, @NonNull EpgNoResultView noResultView,
      @Nullable RecyclerView recyclerView, @NonNull EpgRecyclerView uiChannels,
      @NonNull EpgRecyclerView uiPrograms, @NonNull FragmentContainerView videoPlayerContainer,
      @NonNull FrameLayout videoPlayerView, @Nullable AppCompatTextView zoningAjustmentChecker) {
    this.rootView = rootView;
    this.border = border;
    this.headerBottom = headerBottom;
    this.headerEnd = headerEnd;
    this.headerStart = headerStart;
    this.headerTop = headerTop;
    this.headerTvIcon = headerTvIcon;
    this.loadingView = loadingView;
    this.navBar = navBar;
    this.noResultView = noResultView;
    this.recyclerView = recyclerView;
    this.uiChannels = uiChannels;
    this.uiPrograms = uiPrograms;
    this.videoPlayerContainer = videoPlayerContainer;
    this.videoPlayerView = videoPlayerView;
    this.zoningAjustmentChecker = zoningAjustmentChecker;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpgScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.epg_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpgScreenBinding bind(@NonNull View rootView) {
    // Optional children may be null; required ones are checked in turn and the first
    // missing one is reported.
    int id;
    missingId: {
      // Optional lookups still overwrite id, but they never break, so at the break id always holds
      // the required id whose lookup just failed.
      id = R.id.border;
      View border = ViewBindings.findChildViewById(rootView, id);

      id = R.id.header_bottom;
      Guideline headerBottom = ViewBindings.findChildViewById(rootView, id);

      id = R.id.header_end;
      Guideline headerEnd = ViewBindings.findChildViewById(rootView, id);

      id = R.id.header_start;
      Guideline headerStart = ViewBindings.findChildViewById(rootView, id);

      id = R.id.header_top;
      Guideline headerTop = ViewBindings.findChildViewById(rootView, id);

      id = R.id.image_view;
      AppCompatImageView headerTvIcon = ViewBindings.findChildViewById(rootView, id);

      id = R.id.loading_spinner;
      LoadingSpinner loadingView = ViewBindings.findChildViewById(rootView, id);
      // First required check. For example, if all six optional views above are absent and
      // loading_spinner is found but navigation_bar is not, the exception names navigation_bar.
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.navigation_bar;
      OneNavigationBar navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.no_result_view;
      EpgNoResultView noResultView = ViewBindings.findChildViewById(rootView, id);
      if (noResultView == null) {
        break missingId;
      }

      id = R.id.recycler_view_epg_screen;
      // Optional although it sits between required lookups; a null here does not stop the checks
      // that follow.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ui_channels;
      EpgRecyclerView uiChannels = ViewBindings.findChildViewById(rootView, id);
      if (uiChannels == null) {
        break missingId;
      }

      id = R.id.ui_programs;
      EpgRecyclerView uiPrograms = ViewBindings.findChildViewById(rootView, id);
      if (uiPrograms == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FragmentContainerView videoPlayerContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayerContainer == null) {
        break missingId;
      }

      id = R.id.video_player_view;
      FrameLayout videoPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayerView == null) {
        break missingId;
      }

      // The last lookup is optional, so once video_player_view is found bind can no longer throw
      // for a missing view, only for a root that is not a ConstraintLayout.
      id = R.id.zoning_ajustment_checker;
      AppCompatTextView zoningAjustmentChecker = ViewBindings.findChildViewById(rootView, id);

      return new EpgScreenBinding((ConstraintLayout) rootView, border, headerBottom, headerEnd,
          headerStart, headerTop, headerTvIcon, loadingView, navBar, noResultView, recyclerView,
          uiChannels, uiPrograms, videoPlayerContainer, videoPlayerView, zoningAjustmentChecker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
