/*
 * Binds the screen_detail layout, whose root is a FocusLockFrameLayout. bind resolves fourteen
 * children by id, but only seven are required: the close icon, divider, footer panel, loading
 * spinner, secondary button, primary text and secondary text. The other seven, the two side
 * panels, three guidelines, the action text and the footnote text, are looked up without a check
 * and may be null in the resulting instance, so callers must test them. A missing required view
 * raises a NullPointerException naming its id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;

import com.google.android.material.button.MaterialButton;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.FocusLockFrameLayout;
import tv.accedo.one.app.customview.LoadingSpinner;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ScreenDetailBinding implements ViewBinding {
    public final FocusLockFrameLayout rootView;

    public final AppCompatImageView icon;

    public final MaterialButton actionButton;

    public final AppCompatTextView actionText;

    public final AppCompatTextView primaryText;

    public final AppCompatTextView secondaryText;

    public final AppCompatTextView footnoteText;

    /**
     * Required; held as a plain View, so no cast is applied.
     */
    public final View divider;

    public final Guideline endGuideline;

    public final Guideline guideline;

    /**
     * May be null: bind stores whatever the lookup returns without checking it.
     */
    public final LinearLayout leftPanel;

    /**
     * May be null, like leftPanel.
     */
    public final LinearLayout rightPanel;

    public final LinearLayout footerPanel;

    public final LoadingSpinner spinner;

    public final Guideline startGuideline;

    public ScreenDetailBinding(FocusLockFrameLayout rootView, AppCompatImageView icon, View divider,
            LinearLayout leftPanel, LinearLayout rightPanel, Guideline guideline,
            LinearLayout footerPanel, LoadingSpinner spinner, MaterialButton actionButton,
            AppCompatTextView actionText, AppCompatTextView primaryText,
            AppCompatTextView secondaryText, AppCompatTextView footnoteText,
            Guideline startGuideline, Guideline endGuideline) {
        this.rootView = rootView;
        this.icon = icon;
        this.divider = divider;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.guideline = guideline;
        this.footerPanel = footerPanel;
        this.spinner = spinner;
        this.actionButton = actionButton;
        this.actionText = actionText;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.footnoteText = footnoteText;
        this.startGuideline = startGuideline;
        this.endGuideline = endGuideline;
    }

    @Override
    public FocusLockFrameLayout getRoot() {
        return rootView;
    }

    public static ScreenDetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Parent only supplies layout params; the view is attached through addView below when
        // requested.
        View root = inflater.inflate(R.layout.screen_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenDetailBinding bind(View rootView) {
        int id;
        // id changes only before required lookups, so after a break it names the first missing
        // required view; optional lookups pass their id directly and leave id untouched.
        missingId: {
            id = R.id.close_icon;
            AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.divider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            // No null check, so a layout without this panel still binds and leaves the field null.
            LinearLayout leftPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.left_panel);

            LinearLayout rightPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.right_panel);

            Guideline guideline = (Guideline) ViewBindings.findChildViewById(rootView, R.id.end_guideline);

            id = R.id.footer_panel;
            LinearLayout footerPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (footerPanel == null) {
                break missingId;
            }

            id = R.id.loading_spinner;
            LoadingSpinner spinner = (LoadingSpinner) ViewBindings.findChildViewById(rootView, id);
            if (spinner == null) {
                break missingId;
            }

            id = R.id.secondary_button;
            MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            // Optional like the panels; a null result here does not stop binding.
            AppCompatTextView actionText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.action_text);

            id = R.id.primary_text;
            AppCompatTextView primaryText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (primaryText == null) {
                break missingId;
            }

            id = R.id.secondary_text;
            AppCompatTextView secondaryText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (secondaryText == null) {
                break missingId;
            }

            AppCompatTextView footnoteText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.footnote_text);

            Guideline startGuideline = (Guideline) ViewBindings.findChildViewById(rootView, R.id.start_guideline);

            Guideline endGuideline = (Guideline) ViewBindings.findChildViewById(rootView, R.id.top_guideline);

            // The root cast is not checked beforehand; a root of another type throws
            // ClassCastException even though all required views were found.
            return new ScreenDetailBinding((FocusLockFrameLayout) rootView, icon, divider, leftPanel,
                    rightPanel, guideline, footerPanel, spinner, actionButton, actionText,
                    primaryText, secondaryText, footnoteText, startGuideline, endGuideline);
        }
        // If secondary_button is missing, for example, the message names R.id.secondary_button,
        // since that was the last value assigned to id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
