/*
 * Binds the tile_frame layout, a FrameLayout root with an icon and a caption text. inflate builds
 * the tree and hands it to bind, which requires both children and throws a NullPointerException
 * naming the id of the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class TileFrameBinding implements ViewBinding {
    public final FrameLayout rootView;

    public final AppCompatImageView icon;

    public final TextView caption;

    public TileFrameBinding(FrameLayout rootView, AppCompatImageView icon, TextView caption) {
        this.rootView = rootView;
        this.icon = icon;
        this.caption = caption;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static TileFrameBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the inflated root is returned; addView below attaches it only
        // when attachToParent is set.
        View root = inflater.inflate(R.layout.tile_frame, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TileFrameBinding bind(View rootView) {
        int id;
        // id is assigned before each lookup, so a break leaves it on the missing view's id.
        missingId: {
            id = R.id.icon_tile_frame;
            AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.caption;
            TextView caption = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (caption == null) {
                break missingId;
            }

            // Assumes a FrameLayout root; another root type throws ClassCastException here.
            return new TileFrameBinding((FrameLayout) rootView, icon, caption);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
