// Stand-in for the Brightcove offline SDK's OfflineCallback (com.brightcove.player, not served): the answer to an offline catalog request.
package com.brightcove.player.edge;

public interface OfflineCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
