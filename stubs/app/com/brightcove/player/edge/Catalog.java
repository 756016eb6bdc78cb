// Stand-in for the Brightcove player SDK's Catalog (com.brightcove.player, not served): there is no video cloud behind it, so every lookup reports the video as not found.
package com.brightcove.player.edge;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.network.HttpRequestConfig;
import java.util.Collections;

public class Catalog {
    private final EventEmitter eventEmitter;
    private final String accountId;

    public Catalog(EventEmitter eventEmitter, String accountId, String policyKey) {
        this.eventEmitter = eventEmitter;
        this.accountId = accountId;
    }

    public void findVideoByID(String videoId, HttpRequestConfig httpRequestConfig, VideoListener listener) {
        listener.onError(Collections.singletonList(new CatalogError("Video " + videoId + " not found in account " + accountId)));
    }
}
