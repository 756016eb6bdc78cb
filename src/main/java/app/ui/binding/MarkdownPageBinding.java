/*
 * Binds the markdown page: a title, markdown text in a scroll view, a web view, loading and
 * no-result views, two barriers and up to three buttons on a ConstraintLayout root. inflate builds
 * R.layout.markdown_page and calls bind. bind treats the close and primary buttons as optional and
 * every other child as required. A missing optional button leaves its field null, so callers check
 * closeButton and primaryButton before use. A returned binding always has the secondary button.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.NoResultView;
import tv.accedo.one.app.customview.textinput.OneMarkdownTextView;

public final class MarkdownPageBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Null when the inflated tree has no close button, since bind does not require it.
   */
  @Nullable
  public final AppCompatImageButton closeButton;

  @NonNull
  public final Barrier topBarrier;

  /**
   * Null when absent, unlike secondaryButton, which bind requires.
   */
  @Nullable
  public final AppCompatButton primaryButton;

  @NonNull
  public final AppCompatButton secondaryButton;

  @NonNull
  public final Barrier bottomBarrier;

  @NonNull
  public final OneMarkdownTextView markdownView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final WebView webView;

  @NonNull
  public final LoadingSpinner loadingSpinner;

  @NonNull
  public final NoResultView noResultView;

  @NonNull
  public final AppCompatTextView titleView;

  public MarkdownPageBinding(@NonNull ConstraintLayout rootView,
      @Nullable AppCompatImageButton closeButton, @NonNull Barrier topBarrier,
      @Nullable AppCompatButton primaryButton, @NonNull AppCompatButton secondaryButton,
      @NonNull Barrier bottomBarrier, @NonNull OneMarkdownTextView markdownView,
      @NonNull ScrollView scrollView, @NonNull WebView webView,
      @NonNull LoadingSpinner loadingSpinner, @NonNull NoResultView noResultView,
      @NonNull AppCompatTextView titleView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.topBarrier = topBarrier;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.bottomBarrier = bottomBarrier;
    this.markdownView = markdownView;
    this.scrollView = scrollView;
    this.webView = webView;
    this.loadingSpinner = loadingSpinner;
    this.noResultView = noResultView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MarkdownPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and calling addView afterwards still applies parent's
    // layout parameters. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.markdown_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MarkdownPageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run close button (optional), top barrier, primary button (optional), secondary
    // button, bottom barrier, markdown, scroll view, web view, spinner, no-result view, then
    // title.
    missingId: {
      id = R.id.close_button;
      // No null check follows this lookup, and the next assignment to id replaces this one. A
      // missing close button can therefore never be the id reported.
      AppCompatImageButton closeButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.top_barrier;
      Barrier topBarrier = ViewBindings.findChildViewById(rootView, id);
      if (topBarrier == null) {
        break missingId;
      }

      id = R.id.primary_button_markdown_page;
      // As with the close button, a missing primary button becomes null in its field. A missing
      // secondary button below stops the bind.
      AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.secondary_button_markdown_page;
      AppCompatButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.bottom_barrier;
      Barrier bottomBarrier = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarrier == null) {
        break missingId;
      }

      id = R.id.markdown_view;
      OneMarkdownTextView markdownView = ViewBindings.findChildViewById(rootView, id);
      if (markdownView == null) {
        break missingId;
      }

      id = R.id.scroll_view_markdown_page;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.web_view_markdown_page;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      LoadingSpinner loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.no_result_view;
      NoResultView noResultView = ViewBindings.findChildViewById(rootView, id);
      if (noResultView == null) {
        break missingId;
      }

      id = R.id.title_view_markdown_page;
      AppCompatTextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException.
      return new MarkdownPageBinding((ConstraintLayout) rootView, closeButton, topBarrier,
          primaryButton, secondaryButton, bottomBarrier, markdownView, scrollView, webView,
          loadingSpinner, noResultView, titleView);
    }
    // id here always belongs to a required view, because each break follows a required lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
