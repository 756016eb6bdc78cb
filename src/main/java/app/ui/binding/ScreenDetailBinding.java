package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;

import com.google.android.material.button.MaterialButton;

import tv.accedo.one.app.customview.FocusLockFrameLayout;
import tv.accedo.one.app.customview.LoadingSpinner;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Required children are icon, divider, footerPanel, spinner, actionButton, primaryText and
 * secondaryText. leftPanel, rightPanel, guideline, actionText, footnoteText, startGuideline and
 * endGuideline may be null.
 */
public final class ScreenDetailBinding implements ViewBinding {
    public final FocusLockFrameLayout rootView;

    public final AppCompatImageView icon;

    public final MaterialButton actionButton;

    public final AppCompatTextView actionText;

    public final AppCompatTextView primaryText;

    public final AppCompatTextView secondaryText;

    public final AppCompatTextView footnoteText;

    public final View divider;

    public final Guideline endGuideline;

    public final Guideline guideline;

    public final LinearLayout leftPanel;

    public final LinearLayout rightPanel;

    public final LinearLayout footerPanel;

    public final LoadingSpinner spinner;

    public final Guideline startGuideline;

    /**
     * The parameter order differs from the field order. Several parameters share a type, such as
     * the five text views and three guidelines, so a misordered call compiles and binds the wrong
     * views.
     */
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
        // Inflated without attaching so the parent only provides layout params; a null parent with
        // attachToParent true fails at addView below.
        View root = inflater.inflate(2131558430, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenDetailBinding bind(View rootView) {
        int id;
        missingId: {
            id = 2131361899;
            AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = 2131361923;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            // Optional lookups do not update id, so a later failure is never reported under an
            // optional view's name.
            LinearLayout leftPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131361960);

            LinearLayout rightPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131361962);

            Guideline guideline = (Guideline) ViewBindings.findChildViewById(rootView, 2131362104);

            id = 2131362261;
            LinearLayout footerPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (footerPanel == null) {
                break missingId;
            }

            id = 2131362299;
            LoadingSpinner spinner = (LoadingSpinner) ViewBindings.findChildViewById(rootView, id);
            if (spinner == null) {
                break missingId;
            }

            // actionButton here is looked up by a different ID than actionButton in
            // ScreenMainBinding, so the two layouts do not share this view.
            id = 2131362301;
            MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            AppCompatTextView actionText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, 2131362303);

            id = 2131362446;
            AppCompatTextView primaryText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (primaryText == null) {
                break missingId;
            }

            id = 2131362448;
            AppCompatTextView secondaryText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (secondaryText == null) {
                break missingId;
            }

            AppCompatTextView footnoteText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, 2131362596);

            Guideline startGuideline = (Guideline) ViewBindings.findChildViewById(rootView, 2131362657);

            Guideline endGuideline = (Guideline) ViewBindings.findChildViewById(rootView, 2131362772);

            // The cast to FocusLockFrameLayout happens only after all required children are found;
            // a root of another type throws ClassCastException.
            return new ScreenDetailBinding((FocusLockFrameLayout) rootView, icon, divider, leftPanel,
                    rightPanel, guideline, footerPanel, spinner, actionButton, actionText,
                    primaryText, secondaryText, footnoteText, startGuideline, endGuideline);
        }
        // The message names the first required view, in lookup order, that was missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
