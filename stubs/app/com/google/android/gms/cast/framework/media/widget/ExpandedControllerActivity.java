// Stand-in for the Cast framework's ExpandedControllerActivity (play-services-cast-framework, not served): a plain full-screen controller that shows the title being cast and a play/pause button.
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

/**
 * Shows only the title and a single play/pause toggle; the framework's expanded controller also
 * has a seek bar, skip buttons and a cast button.
 */
public class ExpandedControllerActivity extends AppCompatActivity {
    private UIMediaController uiMediaController;

    public UIMediaController getUIMediaController() {
        return uiMediaController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiMediaController = new UIMediaController(this);

        RelativeLayout root = new RelativeLayout(this);
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        RemoteMediaClient client = uiMediaController.getRemoteMediaClient();
        MediaInfo info = client == null ? null : client.getMediaInfo();
        MediaMetadata metadata = info == null ? null : info.getMetadata();
        // The title is read once here and is not updated when other media loads, unlike the
        // framework's controller, which follows the media status.
        title.setText(metadata == null ? "" : metadata.getString(MediaMetadata.KEY_TITLE));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(title, titleParams);

        // The bottom bar of controls; the app anchors its own views above it by this id.
        LinearLayout controls = new LinearLayout(this);
        int upContainerId = getResources().getIdentifier("up_container", "id", getPackageName());
        controls.setId(upContainerId != 0 ? upContainerId : android.view.View.generateViewId());
        controls.setGravity(Gravity.CENTER);
        Button toggle = new Button(this);
        toggle.setText("\u23EF");
        toggle.setOnClickListener(v -> {
            RemoteMediaClient c = uiMediaController.getRemoteMediaClient();
            if (c != null) c.togglePlayback();
        });
        controls.addView(toggle);
        RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(controls, controlsParams);

        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        if (uiMediaController != null) uiMediaController.dispose();
        super.onDestroy();
    }
}
