// Stand-in for androidx.mediarouter's MediaRouteActionProvider (androidx.mediarouter, not served): gives a menu item a MediaRouteButton as its action view.
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;
import androidx.core.view.ActionProvider;

public class MediaRouteActionProvider extends ActionProvider {
    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        return new MediaRouteButton(getContext());
    }
}
