/*
 * Binds the screen_main layout. Unlike the other screen bindings, it keeps the root as a plain
 * View, so any root type is accepted and the root needs no cast. bind resolves twelve children.
 * The close icon, divider, footer panel, loading spinner and action button are required. The other
 * seven, the two panels, three guidelines, the title text and the navigation bar, are optional and
 * may be null.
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
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.OneNavigationBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ScreenMainBinding implements ViewBinding {
    /**
     * Declared as View, so getRoot returns View and callers must cast to use container methods.
     */
    public final View rootView;

    public final AppCompatImageView icon;

    public final MaterialButton actionButton;

    public final View divider;

    public final Guideline endGuideline;

    public final LinearLayout footerPanel;

    public final LinearLayout leftPanel;

    /**
     * Optional; null when the layout has no child under the id bind looks up.
     */
    public final OneNavigationBar navigationBar;

    public final LinearLayout rightPanel;

    public final LoadingSpinner spinner;

    public final Guideline startGuideline;

    public final AppCompatTextView titleText;

    public final Guideline topGuideline;

    public ScreenMainBinding(View rootView, AppCompatImageView icon, View divider,
            LinearLayout leftPanel, LinearLayout rightPanel, Guideline topGuideline,
            AppCompatTextView titleText, LinearLayout footerPanel, LoadingSpinner spinner,
            OneNavigationBar navigationBar, MaterialButton actionButton, Guideline startGuideline,
            Guideline endGuideline) {
        this.rootView = rootView;
        this.icon = icon;
        this.divider = divider;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.topGuideline = topGuideline;
        this.titleText = titleText;
        this.footerPanel = footerPanel;
        this.spinner = spinner;
        this.navigationBar = navigationBar;
        this.actionButton = actionButton;
        this.startGuideline = startGuideline;
        this.endGuideline = endGuideline;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ScreenMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching so bind always gets the layout root; addView below attaches
        // it only on request.
        View root = inflater.inflate(R.layout.screen_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenMainBinding bind(View rootView) {
        int id;
        // id tracks only the required lookups, so a break reports the first required view that is
        // missing.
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

            LinearLayout leftPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.left_panel);

            LinearLayout rightPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.right_panel);

            Guideline topGuideline = (Guideline) ViewBindings.findChildViewById(rootView, R.id.end_guideline);

            // Optional title; a missing view leaves the field null instead of failing the bind.
            AppCompatTextView titleText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.title_text_screen_main);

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

            // Unchecked lookup, whereas ScreenProgramListBinding requires a view with this same
            // id.
            OneNavigationBar navigationBar = (OneNavigationBar) ViewBindings.findChildViewById(rootView, R.id.navigation_bar_list_state);

            id = R.id.action_button_screen_main;
            MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            Guideline startGuideline = (Guideline) ViewBindings.findChildViewById(rootView, R.id.start_guideline);

            Guideline endGuideline = (Guideline) ViewBindings.findChildViewById(rootView, R.id.top_guideline);

            // rootView is passed without a cast, so a type mismatch can only come from the child
            // casts.
            return new ScreenMainBinding(rootView, icon, divider, leftPanel, rightPanel,
                    topGuideline, titleText, footerPanel, spinner, navigationBar, actionButton,
                    startGuideline, endGuideline);
        }
        // The message carries the resource name of whichever required id was assigned last before
        // the break.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
