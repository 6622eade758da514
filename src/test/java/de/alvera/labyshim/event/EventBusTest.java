/*
 * Registers one listener object with three annotated handlers, fires a tick event, then
 * unregisters the same object and fires again, checking which handlers recorded a call.
 */
package de.alvera.labyshim.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Every listener of the mod hears its events through this bus: by exact type, in priority order, errors contained. */
class EventBusTest {

    @Test
    void firesByPriorityAndExactTypeAndSurvivesAFailingListener() {
        List<String> heard = new ArrayList<>();
        EventBus bus = new EventBus();
        Object listener = new Object() {
            @Subscribe(Priority.LATE) void late(GameTickEvent e) { heard.add("late"); }
            // This handler throws after recording, yet "late" still follows it, so firing goes on
            // past a failing listener; the Object handler is never heard, because only the exact
            // event type matches.
            @Subscribe(Priority.FIRST) void first(GameTickEvent e) { heard.add("first"); throw new IllegalStateException(); }
            @Subscribe void anything(Object e) { heard.add("object"); }
        };
        bus.register(listener);
        bus.fire(new GameTickEvent(Phase.PRE));
        assertEquals(List.of("first", "late"), heard);
        bus.unregister(listener);
        bus.fire(new GameTickEvent(Phase.POST));
        // After unregister the POST event adds nothing, so the two entries from the first fire
        // remain.
        assertEquals(2, heard.size());
    }
}
