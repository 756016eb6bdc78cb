/*
 * Holds typed references to the views of the card_linear layout: an icon and a label inside a
 * LinearLayoutCompat root. inflate builds the view tree and hands it to bind, which looks up each
 * required child and throws if one is absent, so a constructed instance always has a non-null icon
 * and label.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import tv.accedo.one.app.R;

public final class CardLinearBinding implements ViewBinding {
    public final LinearLayoutCompat rootView;

    public final AppCompatImageView icon;

    /**
     * Same object as rootView, because bind casts the root view once and passes it into both
     * fields.
     */
    public final LinearLayoutCompat root;

    public final AppCompatTextView label;

    public CardLinearBinding(LinearLayoutCompat rootView, AppCompatImageView icon,
            LinearLayoutCompat root, AppCompatTextView label) {
        this.rootView = rootView;
        this.icon = icon;
        this.root = root;
        this.label = label;
    }

    @Override
    public LinearLayoutCompat getRoot() {
        return rootView;
    }

    public static CardLinearBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false, so parent only supplies layout params; the attach
        // happens below through addView, and a null parent with attachToParent true fails there.
        View root = inflater.inflate(R.layout.card_linear, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CardLinearBinding bind(View rootView) {
        int id;
        // id always holds the id of the lookup in progress, so a break out of this block reports
        // the first missing view in lookup order.
        missingId: {
            id = R.id.leading_image;
            AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            LinearLayoutCompat root = (LinearLayoutCompat) rootView;

            id = R.id.title_view;
            AppCompatTextView label = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            return new CardLinearBinding((LinearLayoutCompat) rootView, icon, root, label);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
