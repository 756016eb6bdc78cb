/*
 * Gives typed access to the item_progress layout: a LinearLayout root with eleven children, among
 * them five text views, a progress bar, an icon, two plain divider views, a guideline and a
 * details panel. inflate builds the tree and delegates to bind, which resolves every child by id
 * in a fixed order. All eleven are required, so a constructed instance has no null fields. A
 * missing child stops the lookups at once and raises a NullPointerException carrying that child's
 * resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class ItemProgressBinding implements ViewBinding {
    public final LinearLayout rootView;

    public final TextView statusText;

    public final TextView durationText;

    public final TextView caption;

    public final TextView subtitle;

    public final TextView title;

    /**
     * Held as a plain View, so bind applies no cast and accepts a view of any type under this id.
     */
    public final View divider;

    public final View endDivider;

    /**
     * A ConstraintLayout guideline that bind requires, so the layout must contain one under the id
     * it looks up.
     */
    public final Guideline guideline;

    public final ImageView icon;

    public final LinearLayout detailsPanel;

    public final ProgressBar progressBar;

    /**
     * Parameter order differs from field declaration order, and bind passes arguments in its own
     * lookup order, so keep both in step when adding a view.
     */
    public ItemProgressBinding(LinearLayout rootView, TextView title, LinearLayout detailsPanel,
            View divider, Guideline guideline, TextView subtitle, ImageView icon,
            ProgressBar progressBar, TextView statusText, TextView durationText, View endDivider,
            TextView caption) {
        this.rootView = rootView;
        this.title = title;
        this.detailsPanel = detailsPanel;
        this.divider = divider;
        this.guideline = guideline;
        this.subtitle = subtitle;
        this.icon = icon;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.durationText = durationText;
        this.endDivider = endDivider;
        this.caption = caption;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemProgressBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // With attachToRoot false the returned view is the inflated root, not parent; addView
        // below performs the optional attach.
        View root = inflater.inflate(R.layout.item_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemProgressBinding bind(View rootView) {
        int id;
        // Lookups run in the constructor's argument order; the first null breaks out with id still
        // set to that view's id and skips the remaining lookups.
        missingId: {
            id = R.id.title_item_progress;
            TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.details_panel;
            LinearLayout detailsPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (detailsPanel == null) {
                break missingId;
            }

            id = R.id.divider_view;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.header_bottom;
            // If a view with this id exists but has another type, the cast throws
            // ClassCastException rather than the missing-view error.
            Guideline guideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (guideline == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.iv_action_icon;
            ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.status_text;
            TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.duration_text;
            TextView durationText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (durationText == null) {
                break missingId;
            }

            id = R.id.end_divider;
            View endDivider = ViewBindings.findChildViewById(rootView, id);
            if (endDivider == null) {
                break missingId;
            }

            id = R.id.caption;
            TextView caption = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (caption == null) {
                break missingId;
            }

            // Reached only when all eleven lookups returned non-null.
            return new ItemProgressBinding((LinearLayout) rootView, title, detailsPanel, divider,
                    guideline, subtitle, icon, progressBar, statusText, durationText, endDivider,
                    caption);
        }
        // For example, if details_panel is absent, id equals R.id.details_panel here and the
        // message ends with that entry's full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
