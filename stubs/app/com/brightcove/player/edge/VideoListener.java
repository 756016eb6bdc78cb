// Stand-in for the Brightcove player SDK's VideoListener (com.brightcove.player, not served): the answer to a catalog video lookup; errors are logged by default.
package com.brightcove.player.edge;

import android.util.Log;
import com.brightcove.player.model.Video;
import java.util.List;

public abstract class VideoListener {
    public abstract void onVideo(Video video);

    public void onError(List<CatalogError> errors) {
        Log.e("VideoListener", "Catalog errors: " + errors);
    }
}
