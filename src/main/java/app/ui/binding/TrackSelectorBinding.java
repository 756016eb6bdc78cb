/*
 * Holds typed references to the five child views of the track selector layout: two lists, their
 * two titles and a progress bar. inflate inflates R.layout.track_selector and passes the root to
 * bind. bind looks each id up in turn and throws on the first one missing. Because no view is
 * optional, a binding returned by bind never holds a null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;

/**
 * Binds the track_selector layout of the audio and subtitle track dialog
 * (TrackSelectorDialogFragment). All views are required.
 */
public final class TrackSelectorBinding implements ViewBinding {
  /**
   * bind casts the root to ConstraintLayout, so any other root type throws a ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView audioRecyclerView;

  @NonNull
  public final AppCompatTextView audioTitleView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView subtitleRecyclerView;

  @NonNull
  public final AppCompatTextView subtitlesTitleView;

  public TrackSelectorBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView audioRecyclerView, @NonNull AppCompatTextView audioTitleView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView subtitleRecyclerView,
      @NonNull AppCompatTextView subtitlesTitleView) {
    this.rootView = rootView;
    this.audioRecyclerView = audioRecyclerView;
    this.audioTitleView = audioTitleView;
    this.progressBar = progressBar;
    this.subtitleRecyclerView = subtitleRecyclerView;
    this.subtitlesTitleView = subtitlesTitleView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrackSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params during inflation, but attaching waits for the explicit addView
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.track_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrackSelectorBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id; the nullable ones may
    // be absent.
    int id;
    // A break leaves id set to the view just tried, which the lines after the block report;
    // reaching the return means all five views were found.
    missingId: {
      // Lookup order decides which missing id is named: with audio_recycler_view and progress_bar
      // both absent, the error names audio_recycler_view.
      id = R.id.audio_recycler_view;
      RecyclerView audioRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (audioRecyclerView == null) {
        break missingId;
      }

      id = R.id.audio_title_view;
      AppCompatTextView audioTitleView = ViewBindings.findChildViewById(rootView, id);
      if (audioTitleView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.subtitle_recycler_view;
      RecyclerView subtitleRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleRecyclerView == null) {
        break missingId;
      }

      id = R.id.subtitles_title_view;
      AppCompatTextView subtitlesTitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitlesTitleView == null) {
        break missingId;
      }

      return new TrackSelectorBinding((ConstraintLayout) rootView, audioRecyclerView,
          audioTitleView, progressBar, subtitleRecyclerView, subtitlesTitleView);
    }
    // The full resource name, not the raw number, goes into the message thrown next.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
