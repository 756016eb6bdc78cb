/*
 * Binds the item_frame layout, a FrameLayout root holding an icon and a title text. inflate builds
 * the tree and passes it to bind, which resolves both children by id and throws a
 * NullPointerException naming the first one not found.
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

public final class ItemFrameBinding implements ViewBinding {
    public final FrameLayout rootView;

    public final AppCompatImageView icon;

    public final TextView title;

    public ItemFrameBinding(FrameLayout rootView, AppCompatImageView icon, TextView title) {
        this.rootView = rootView;
        this.icon = icon;
        this.title = title;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemFrameBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Parent is used only for layout params here, so bind always receives the inflated root
        // itself; the optional attach is done separately.
        View root = inflater.inflate(R.layout.item_frame, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemFrameBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.leading_image;
            AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.title_item_frame;
            TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The cast assumes a FrameLayout root; any other root type throws ClassCastException
            // here, even after both children were found.
            return new ItemFrameBinding((FrameLayout) rootView, icon, title);
        }
        // getResourceName turns the numeric id into its full package:type/name form for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
