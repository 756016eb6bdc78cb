// Stand-in for the Brightcove player SDK's SourceCollection (com.brightcove.player, not served): the sources of one delivery type.
package com.brightcove.player.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SourceCollection {
    private final Set<Source> sources;
    private final DeliveryType deliveryType;

    public SourceCollection(Source source, DeliveryType deliveryType) {
        this(Collections.singleton(source), deliveryType);
    }

    public SourceCollection(Set<Source> sources, DeliveryType deliveryType) {
        this.sources = new LinkedHashSet<>(sources);
        this.deliveryType = deliveryType;
    }

    public Set<Source> getSources() {
        return sources;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }
}
