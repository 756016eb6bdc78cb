/*
 * Binds the screen_epg layout on a FocusLockFrameLayout root. bind resolves eleven children. Eight
 * are required and checked in order, while guideline, actionText and startGuideline are stored
 * even when absent and may be null. The first required view not found aborts binding with a
 * NullPointerException naming its id.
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

public final class ScreenEpgBinding implements ViewBinding {
    public final FocusLockFrameLayout rootView;

    public final AppCompatTextView messageText;

    public final AppCompatTextView actionText;

    public final AppCompatImageView icon;

    public final MaterialButton actionButton;

    public final View divider;

    /**
     * Required, unlike the other two guidelines.
     */
    public final Guideline endGuideline;

    /**
     * Optional; may be null after bind.
     */
    public final Guideline guideline;

    /**
     * Required here, whereas ScreenDetailBinding treats its side panels as optional.
     */
    public final LinearLayout panel;

    public final LinearLayout footerPanel;

    public final LoadingSpinner spinner;

    public final Guideline startGuideline;

    public ScreenEpgBinding(FocusLockFrameLayout rootView, AppCompatImageView icon, View divider,
            LinearLayout panel, Guideline guideline, LinearLayout footerPanel, LoadingSpinner spinner,
            AppCompatTextView messageText, MaterialButton actionButton, AppCompatTextView actionText,
            Guideline startGuideline, Guideline endGuideline) {
        this.rootView = rootView;
        this.icon = icon;
        this.divider = divider;
        this.panel = panel;
        this.guideline = guideline;
        this.footerPanel = footerPanel;
        this.spinner = spinner;
        this.messageText = messageText;
        this.actionButton = actionButton;
        this.actionText = actionText;
        this.startGuideline = startGuideline;
        this.endGuideline = endGuideline;
    }

    @Override
    public FocusLockFrameLayout getRoot() {
        return rootView;
    }

    public static ScreenEpgBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the inflated root is returned; the optional attach to parent
        // happens separately below.
        View root = inflater.inflate(R.layout.screen_epg, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenEpgBinding bind(View rootView) {
        int id;
        // Required lookups set id first so the thrown message can name the failing view; optional
        // ones pass their id inline and leave id unchanged.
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

            id = R.id.left_panel;
            LinearLayout panel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (panel == null) {
                break missingId;
            }

            // Unchecked lookup, so the binding accepts layouts without this guideline.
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

            id = R.id.message_text;
            AppCompatTextView messageText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }

            id = R.id.action_button_screen_epg;
            MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            // Optional action text; a null result is kept rather than treated as an error.
            AppCompatTextView actionText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.action_text_screen_epg);

            Guideline startGuideline = (Guideline) ViewBindings.findChildViewById(rootView, R.id.start_guideline);

            // This is the last required check; passing it means every required reference is
            // non-null.
            id = R.id.top_guideline;
            Guideline endGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (endGuideline == null) {
                break missingId;
            }

            return new ScreenEpgBinding((FocusLockFrameLayout) rootView, icon, divider, panel,
                    guideline, footerPanel, spinner, messageText, actionButton, actionText,
                    startGuideline, endGuideline);
        }
        // For example, if message_text is absent, id still holds R.id.message_text from the
        // assignment before its lookup, and the message ends with that resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
