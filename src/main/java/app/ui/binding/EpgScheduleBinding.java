/*
 * Binds the epg_schedule layout, a ConstraintLayout holding a no-result view, a guideline, an
 * image, a program list and a title. inflate creates the views and passes the root to bind. bind
 * fetches each child by id and either returns a binding with all five set or throws, naming the
 * first absent one.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.epg.EpgNoResultView;
import tv.accedo.one.app.epg.schedule.EpgRecyclerView;

public final class EpgScheduleBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final EpgNoResultView epgNoResultView;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final EpgRecyclerView recyclerView;

  @NonNull
  public final AppCompatTextView titleView;

  public EpgScheduleBinding(@NonNull ConstraintLayout rootView,
      @NonNull EpgNoResultView epgNoResultView, @NonNull Guideline guideline,
      @NonNull AppCompatImageView imageView, @NonNull EpgRecyclerView recyclerView,
      @NonNull AppCompatTextView titleView) {
    this.rootView = rootView;
    this.epgNoResultView = epgNoResultView;
    this.guideline = guideline;
    this.imageView = imageView;
    this.recyclerView = recyclerView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpgScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, so the return value is the layout root. It is added to parent only when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.epg_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpgScheduleBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each id is assigned before its lookup, so a break leaves id at the view that was missing.
    // For example, a layout lacking ui_programs passes three lookups and reports id/ui_programs.
    missingId: {
      id = R.id.epg_no_result_view;
      EpgNoResultView epgNoResultView = ViewBindings.findChildViewById(rootView, id);
      if (epgNoResultView == null) {
        break missingId;
      }

      id = R.id.header_end;
      // The guideline field is found by header_end, and recyclerView below by ui_programs. The
      // layout must carry these ids.
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.image_view;
      AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.ui_programs;
      EpgRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.title_view;
      AppCompatTextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. The cast requires a ConstraintLayout root.
      return new EpgScheduleBinding((ConstraintLayout) rootView, epgNoResultView, guideline,
          imageView, recyclerView, titleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
