// Stand-in for the Brightcove player SDK's DeliveryType (com.brightcove.player, not served): how a source is delivered.
package com.brightcove.player.model;

public enum DeliveryType {
    DASH, HLS, MP4, UNKNOWN
}
