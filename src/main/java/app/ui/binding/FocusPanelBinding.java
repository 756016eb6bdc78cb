/*
 * Collects thirteen typed child views of the focus_panel layout under a FocusLockFrameLayout root,
 * so callers reach them without repeated id lookups. inflate creates the tree and delegates to
 * bind. bind checks each child in the order of the constructor parameters. It returns an instance
 * only when all thirteen lookups succeed and the root has the expected type. The first missing
 * child ends the search and is reported by resource name in a NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.FocusLockFrameLayout;
import tv.accedo.one.app.customview.LoadingSpinner;

public final class FocusPanelBinding implements ViewBinding {
  @NonNull
  public final FocusLockFrameLayout rootView;

  @NonNull
  public final AppCompatImageView close;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final AppCompatTextView header;

  @NonNull
  public final ConstraintLayout panel;

  @NonNull
  public final AppCompatTextView poster;

  @NonNull
  public final MaterialButton resume;

  @NonNull
  public final AppCompatTextView resumeText;

  @NonNull
  public final AppCompatTextView restart;

  @NonNull
  public final LoadingSpinner restartLoading;

  @NonNull
  public final AppCompatImageView restartSpinner;

  @NonNull
  public final AppCompatTextView restartText;

  @NonNull
  public final MaterialButton stop;

  @NonNull
  public final AppCompatTextView stopText;

  /**
   * Arguments are stored as given, with no checks. Code that calls this directly rather than
   * through bind must supply every view itself.
   */
  public FocusPanelBinding(@NonNull FocusLockFrameLayout rootView, @NonNull AppCompatImageView close,
      @NonNull ConstraintLayout container, @NonNull AppCompatTextView header,
      @NonNull ConstraintLayout panel, @NonNull AppCompatTextView poster,
      @NonNull MaterialButton resume, @NonNull AppCompatTextView resumeText,
      @NonNull AppCompatTextView restart, @NonNull LoadingSpinner restartLoading,
      @NonNull AppCompatImageView restartSpinner, @NonNull AppCompatTextView restartText,
      @NonNull MaterialButton stop, @NonNull AppCompatTextView stopText) {
    this.rootView = rootView;
    this.close = close;
    this.container = container;
    this.header = header;
    this.panel = panel;
    this.poster = poster;
    this.resume = resume;
    this.resumeText = resumeText;
    this.restart = restart;
    this.restartLoading = restartLoading;
    this.restartSpinner = restartSpinner;
    this.restartText = restartText;
    this.stop = stop;
    this.stopText = stopText;
  }

  @Override
  @NonNull
  public FocusLockFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FocusPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only shapes the root's layout params. Any requested attach is done by addView,
    // so bind receives the layout root rather than parent.
    View root = inflater.inflate(R.layout.focus_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FocusPanelBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // id is reassigned before each lookup, so on break it identifies exactly the view that failed.
    // A lookup added later must set id first, or the error would name the previous view.
    missingId: {
      id = R.id.close;
      AppCompatImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.header;
      AppCompatTextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.panel;
      ConstraintLayout panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }

      id = R.id.poster;
      AppCompatTextView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.resume;
      // resume and stop are assigned as MaterialButton, while restart is a text view. If a layout
      // changes a widget's class, the assignment throws ClassCastException rather than reporting a
      // missing view.
      MaterialButton resume = ViewBindings.findChildViewById(rootView, id);
      if (resume == null) {
        break missingId;
      }

      id = R.id.resume_text;
      AppCompatTextView resumeText = ViewBindings.findChildViewById(rootView, id);
      if (resumeText == null) {
        break missingId;
      }

      id = R.id.restart;
      AppCompatTextView restart = ViewBindings.findChildViewById(rootView, id);
      if (restart == null) {
        break missingId;
      }

      // restart_loading and restart_spinner are separate views of different types, LoadingSpinner
      // and AppCompatImageView, and both must be present.
      id = R.id.restart_loading;
      LoadingSpinner restartLoading = ViewBindings.findChildViewById(rootView, id);
      if (restartLoading == null) {
        break missingId;
      }

      id = R.id.restart_spinner;
      AppCompatImageView restartSpinner = ViewBindings.findChildViewById(rootView, id);
      if (restartSpinner == null) {
        break missingId;
      }

      id = R.id.restart_text;
      AppCompatTextView restartText = ViewBindings.findChildViewById(rootView, id);
      if (restartText == null) {
        break missingId;
      }

      id = R.id.stop;
      MaterialButton stop = ViewBindings.findChildViewById(rootView, id);
      if (stop == null) {
        break missingId;
      }

      id = R.id.stop_text;
      AppCompatTextView stopText = ViewBindings.findChildViewById(rootView, id);
      if (stopText == null) {
        break missingId;
      }

      // The root cast needs the layout root to be a FocusLockFrameLayout. It runs only after every
      // child lookup has succeeded.
      return new FocusPanelBinding((FocusLockFrameLayout) rootView, close, container, header,
          panel, poster, resume, resumeText, restart, restartLoading, restartSpinner, restartText,
          stop, stopText);
    }
    // Turns the numeric id into its resource name, so the message reads like package:id/stop_text
    // instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
