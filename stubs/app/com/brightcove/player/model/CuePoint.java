// Stand-in for the Brightcove player SDK's CuePoint (com.brightcove.player, not served): a marked position in a video.
package com.brightcove.player.model;

public class CuePoint {
    private final int position;
    private final String type;

    public CuePoint(int position, String type) {
        this.position = position;
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }
}
