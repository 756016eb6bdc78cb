// Stand-in for the Brightcove player SDK's Source (com.brightcove.player, not served): a URL, its delivery type and free-form properties.
package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;

public class Source {
    public static final String URL = "url";
    public static final String DELIVERY_TYPE = "deliveryType";

    private final Map<String, Object> properties = new HashMap<>();

    public Source(String url, DeliveryType deliveryType) {
        properties.put(URL, url);
        properties.put(DELIVERY_TYPE, deliveryType);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getUrl() {
        Object url = properties.get(URL);
        return url == null ? null : url.toString();
    }

    public DeliveryType getDeliveryType() {
        Object type = properties.get(DELIVERY_TYPE);
        return type instanceof DeliveryType ? (DeliveryType) type : DeliveryType.UNKNOWN;
    }
}
