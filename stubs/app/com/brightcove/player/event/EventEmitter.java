// Stand-in for the Brightcove player SDK's EventEmitter (com.brightcove.player, not served): sends events to the listeners of their type.
package com.brightcove.player.event;

import java.util.Map;

public interface EventEmitter {
    int on(String eventType, EventListener listener);

    void off(String eventType, int token);

    void emit(String eventType, Map<String, Object> properties);
}
