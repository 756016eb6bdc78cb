/*
 * Holds typed references to the player controls layout's views and finds them in an inflated view
 * tree. inflate inflates R.layout.controls and passes the root to bind. bind looks each child id
 * up in a fixed order, passes the results to the constructor, and throws as soon as a required
 * view is missing. The four nullable fields are looked up but never checked, so each is null
 * whenever the tree lacks its id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.playercontrols.one.OneSeekBar;

import tv.accedo.one.app.R;

/**
 * Binds the controls layout of the player controls (OnePlayerControls). The restart, go-live and
 * back buttons and the controls container may be absent.
 */
public final class ControlsBinding implements ViewBinding {
  /**
   * bind casts the root it receives to ConstraintLayout, so a root of any other type fails there
   * with a ClassCastException before any binding exists.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView adIndicator;

  @NonNull
  public final AppCompatImageButton audioSubtitlesButton;

  /**
   * Null when the bound tree has no back_button view; bind looks it up but never requires it, so
   * callers must check before use.
   */
  @Nullable
  public final AppCompatImageButton backButton;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ProgressBar bufferingSpinner;

  /**
   * Null when the tree has no controls_container; unlike rootView, which is also a
   * ConstraintLayout, this one is optional.
   */
  @Nullable
  public final ConstraintLayout controlsContainer;

  @NonNull
  public final AppCompatTextView elapsedTime;

  @NonNull
  public final AppCompatImageButton fastForwardButton;

  /**
   * Null when the tree has no go_live_button; it is looked up without the null check that required
   * views get.
   */
  @Nullable
  public final AppCompatImageButton goLiveButton;

  @NonNull
  public final AppCompatImageButton libraryButton;

  @NonNull
  public final LinearLayout liveContainer;

  @NonNull
  public final AppCompatTextView liveElapsedTime;

  @NonNull
  public final AppCompatImageView liveIndicator;

  @NonNull
  public final AppCompatTextView liveLabel;

  @NonNull
  public final AppCompatImageButton nextButton;

  @NonNull
  public final View overlay;

  @NonNull
  public final AppCompatImageButton pictureInPictureButton;

  @NonNull
  public final AppCompatImageButton playPauseButton;

  @NonNull
  public final AppCompatTextView remainingTime;

  /**
   * Null when the tree has no restart_button; like the other three nullable views, its absence
   * never makes bind throw.
   */
  @Nullable
  public final AppCompatImageButton restartButton;

  @NonNull
  public final AppCompatImageButton rewindButton;

  /**
   * bind assigns whatever is found under seek_bar to this custom type, so a view of another class
   * under that id fails with ClassCastException in bind.
   */
  @NonNull
  public final OneSeekBar seekBar;

  @NonNull
  public final AppCompatButton skipButton;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final AppCompatTextView titleText;

  public ControlsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView adIndicator, @NonNull AppCompatImageButton audioSubtitlesButton,
      @Nullable AppCompatImageButton backButton, @NonNull LinearLayout bottomBar,
      @NonNull ProgressBar bufferingSpinner, @Nullable ConstraintLayout controlsContainer,
      @NonNull AppCompatTextView elapsedTime, @NonNull AppCompatImageButton fastForwardButton,
      @Nullable AppCompatImageButton goLiveButton, @NonNull AppCompatImageButton libraryButton,
      @NonNull LinearLayout liveContainer, @NonNull AppCompatTextView liveElapsedTime,
      @NonNull AppCompatImageView liveIndicator, @NonNull AppCompatTextView liveLabel,
      @NonNull AppCompatImageButton nextButton, @NonNull View overlay,
      @NonNull AppCompatImageButton pictureInPictureButton,
      @NonNull AppCompatImageButton playPauseButton, @NonNull AppCompatTextView remainingTime,
      @Nullable AppCompatImageButton restartButton, @NonNull AppCompatImageButton rewindButton,
      @NonNull OneSeekBar seekBar, @NonNull AppCompatButton skipButton,
      @NonNull AppCompatTextView subtitleText, @NonNull AppCompatTextView titleText) {
    this.rootView = rootView;
    this.adIndicator = adIndicator;
    this.audioSubtitlesButton = audioSubtitlesButton;
    this.backButton = backButton;
    this.bottomBar = bottomBar;
    this.bufferingSpinner = bufferingSpinner;
    this.controlsContainer = controlsContainer;
    this.elapsedTime = elapsedTime;
    this.fastForwardButton = fastForwardButton;
    this.goLiveButton = goLiveButton;
    this.libraryButton = libraryButton;
    this.liveContainer = liveContainer;
    this.liveElapsedTime = liveElapsedTime;
    this.liveIndicator = liveIndicator;
    this.liveLabel = liveLabel;
    this.nextButton = nextButton;
    this.overlay = overlay;
    this.pictureInPictureButton = pictureInPictureButton;
    this.playPauseButton = playPauseButton;
    this.remainingTime = remainingTime;
    this.restartButton = restartButton;
    this.rewindButton = rewindButton;
    this.seekBar = seekBar;
    this.skipButton = skipButton;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but with attach set to false still lets the root take layout params
    // from parent; attaching is a separate step below.
    View root = inflater.inflate(R.layout.controls, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since it is dereferenced here.
      parent.addView(root);
    }
    // Binding runs after attaching, so a missing required view throws even though the root was
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ControlsBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id; the nullable ones may
    // be absent.
    int id;
    // Each lookup sets id before searching, so every break leaves this block with id naming the
    // view just tried, which the lines after the block turn into the message. Reaching the return
    // means every required view was found.
    missingId: {
      // Lookups run in the fields' alphabetical order, so only the first missing required view is
      // reported. For example, with both elapsed_time and seek_bar absent, the message names
      // elapsed_time.
      id = R.id.ad_indicator;
      AppCompatTextView adIndicator = ViewBindings.findChildViewById(rootView, id);
      if (adIndicator == null) {
        break missingId;
      }

      id = R.id.audio_subtitles_button;
      AppCompatImageButton audioSubtitlesButton = ViewBindings.findChildViewById(rootView, id);
      if (audioSubtitlesButton == null) {
        break missingId;
      }

      // No null check here: a missing back_button leaves backButton null, and the lookups go on to
      // bottom_bar.
      id = R.id.back_button;
      AppCompatImageButton backButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.buffering_spinner;
      ProgressBar bufferingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (bufferingSpinner == null) {
        break missingId;
      }

      // Optional like back_button; a null result goes straight into the constructor.
      id = R.id.controls_container;
      ConstraintLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.elapsed_time;
      AppCompatTextView elapsedTime = ViewBindings.findChildViewById(rootView, id);
      if (elapsedTime == null) {
        break missingId;
      }

      id = R.id.fast_forward_button;
      AppCompatImageButton fastForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (fastForwardButton == null) {
        break missingId;
      }

      // Optional; a tree without this view still binds, with goLiveButton null.
      id = R.id.go_live_button;
      AppCompatImageButton goLiveButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.library_button;
      AppCompatImageButton libraryButton = ViewBindings.findChildViewById(rootView, id);
      if (libraryButton == null) {
        break missingId;
      }

      id = R.id.live_container;
      LinearLayout liveContainer = ViewBindings.findChildViewById(rootView, id);
      if (liveContainer == null) {
        break missingId;
      }

      id = R.id.live_elapsed_time;
      AppCompatTextView liveElapsedTime = ViewBindings.findChildViewById(rootView, id);
      if (liveElapsedTime == null) {
        break missingId;
      }

      id = R.id.live_indicator;
      AppCompatImageView liveIndicator = ViewBindings.findChildViewById(rootView, id);
      if (liveIndicator == null) {
        break missingId;
      }

      id = R.id.live_label;
      AppCompatTextView liveLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveLabel == null) {
        break missingId;
      }

      id = R.id.next_button;
      AppCompatImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.picture_in_picture_button;
      AppCompatImageButton pictureInPictureButton = ViewBindings.findChildViewById(rootView, id);
      if (pictureInPictureButton == null) {
        break missingId;
      }

      id = R.id.play_pause_button;
      AppCompatImageButton playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.remaining_time;
      AppCompatTextView remainingTime = ViewBindings.findChildViewById(rootView, id);
      if (remainingTime == null) {
        break missingId;
      }

      // Optional; when restart_button is absent, restartButton stays null.
      id = R.id.restart_button;
      AppCompatImageButton restartButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rewind_button;
      AppCompatImageButton rewindButton = ViewBindings.findChildViewById(rootView, id);
      if (rewindButton == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      OneSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.skip_button;
      AppCompatButton skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // The last required lookup; passing it means all twenty-one required child views were found.
      id = R.id.title_text;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which matches the lookup order above.
      return new ControlsBinding((ConstraintLayout) rootView, adIndicator, audioSubtitlesButton,
          backButton, bottomBar, bufferingSpinner, controlsContainer, elapsedTime,
          fastForwardButton, goLiveButton, libraryButton, liveContainer, liveElapsedTime,
          liveIndicator, liveLabel, nextButton, overlay, pictureInPictureButton, playPauseButton,
          remainingTime, restartButton, rewindButton, seekBar, skipButton, subtitleText,
          titleText);
    }
    // getResourceName gives the full resource name, in the form package:id/name, instead of the
    // raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers of bind and inflate are not forced to handle it; its
    // message names the first missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
