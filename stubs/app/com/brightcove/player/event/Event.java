// Stand-in for the Brightcove player SDK's Event (com.brightcove.player, not served): an event type with its properties.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {
    private final String type;
    private final Map<String, Object> properties;

    public Event(String type) {
        this(type, new HashMap<>());
    }

    public Event(String type, Map<String, Object> properties) {
        this.type = type;
        this.properties = properties == null ? new HashMap<>() : properties;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "Event(" + type + ", " + properties + ")";
    }
}
