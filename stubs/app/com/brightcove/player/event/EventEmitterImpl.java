// Stand-in for the Brightcove player SDK's EventEmitterImpl (com.brightcove.player, not served): an in-memory EventEmitter that calls listeners on the emitting thread.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventEmitterImpl implements EventEmitter {
    private final Map<String, Map<Integer, EventListener>> listeners = new HashMap<>();
    private int nextToken = 1;

    @Override
    public synchronized int on(String eventType, EventListener listener) {
        int token = nextToken++;
        Map<Integer, EventListener> forType = listeners.get(eventType);
        if (forType == null) {
            forType = new HashMap<>();
            listeners.put(eventType, forType);
        }
        forType.put(token, listener);
        return token;
    }

    @Override
    public synchronized void off(String eventType, int token) {
        Map<Integer, EventListener> forType = listeners.get(eventType);
        if (forType != null) forType.remove(token);
    }

    @Override
    public void emit(String eventType, Map<String, Object> properties) {
        List<EventListener> targets;
        synchronized (this) {
            Map<Integer, EventListener> forType = listeners.get(eventType);
            targets = forType == null ? new ArrayList<>() : new ArrayList<>(forType.values());
        }
        Event event = new Event(eventType, properties == null ? null : new HashMap<>(properties));
        for (EventListener listener : targets) listener.processEvent(event);
    }
}
