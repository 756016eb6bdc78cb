/*
 * Binds the screen_program_list layout: a FrameLayout root holding a loading spinner, a navigation
 * bar, a no-result view, a tab layout and a content panel, plus two RecyclerViews. All seven
 * children are required. bind resolves them in order and throws a NullPointerException naming the
 * first absent id, so every field of a built instance is non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import tv.accedo.one.app.R;
import tv.accedo.one.app.customview.LoadingSpinner;
import tv.accedo.one.app.customview.NoResultView;
import tv.accedo.one.app.customview.OneNavigationBar;
import tv.accedo.one.app.programlist.views.ProgramListTabLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ScreenProgramListBinding implements ViewBinding {
    public final FrameLayout rootView;

    public final LinearLayout contentPanel;

    /**
     * Resolved from the grid_list id, separately from list; both are required.
     */
    public final RecyclerView gridList;

    public final RecyclerView list;

    public final OneNavigationBar navigationBar;

    public final NoResultView noResultView;

    public final LoadingSpinner spinner;

    public final ProgramListTabLayout tabLayout;

    public ScreenProgramListBinding(FrameLayout rootView, LoadingSpinner spinner,
            OneNavigationBar navigationBar, NoResultView noResultView, LinearLayout contentPanel,
            RecyclerView list, RecyclerView gridList, ProgramListTabLayout tabLayout) {
        this.rootView = rootView;
        this.spinner = spinner;
        this.navigationBar = navigationBar;
        this.noResultView = noResultView;
        this.contentPanel = contentPanel;
        this.list = list;
        this.gridList = gridList;
        this.tabLayout = tabLayout;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ScreenProgramListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Parent only provides layout params; the attach is done by addView below when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.screen_program_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenProgramListBinding bind(View rootView) {
        int id;
        // Each lookup sets id before searching, so a break leaves id naming the view that was not
        // found.
        missingId: {
            id = R.id.loading_spinner;
            LoadingSpinner spinner = (LoadingSpinner) ViewBindings.findChildViewById(rootView, id);
            if (spinner == null) {
                break missingId;
            }

            id = R.id.navigation_bar_list_state;
            OneNavigationBar navigationBar = (OneNavigationBar) ViewBindings.findChildViewById(rootView, id);
            if (navigationBar == null) {
                break missingId;
            }

            id = R.id.no_result_view;
            NoResultView noResultView = (NoResultView) ViewBindings.findChildViewById(rootView, id);
            if (noResultView == null) {
                break missingId;
            }

            id = R.id.content_panel;
            LinearLayout contentPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (contentPanel == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.grid_list;
            RecyclerView gridList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (gridList == null) {
                break missingId;
            }

            id = R.id.tab_layout_screen_program_list;
            // A view under this id whose type is not ProgramListTabLayout fails the cast with
            // ClassCastException rather than the missing-view error.
            ProgramListTabLayout tabLayout = (ProgramListTabLayout) ViewBindings.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }

            // Reached only after all seven lookups returned non-null.
            return new ScreenProgramListBinding((FrameLayout) rootView, spinner, navigationBar,
                    noResultView, contentPanel, list, gridList, tabLayout);
        }
        // getResourceName expands the failing id into its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
