// Stand-in for the Brightcove player SDK's EventListener (com.brightcove.player, not served): receives events.
package com.brightcove.player.event;

public interface EventListener {
    void processEvent(Event event);
}
