// Stand-in for the event bus: calls, for each posted event, every listener whose event type the event is an
// instance of, by priority and then in the order they were added. A listener added without its event type
// (a lambda or method reference) learns it on the first event it accepts: the lambda's own cast of the argument
// fails for events of other types, and that listener is then skipped for that event class.
package net.neoforged.bus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {

    private static final class Listener {
        final EventPriority priority;
        final Class<?> type;
        final Consumer<Event> handler;
        final Set<Class<?>> rejected = ConcurrentHashMap.newKeySet();

        Listener(EventPriority priority, Class<?> type, Consumer<Event> handler) {
            this.priority = priority;
            this.type = type;
            this.handler = handler;
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        addListener(priority, null, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, eventType, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(priority, eventType, (Consumer<Event>) listener));
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Listener> ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(listener -> listener.priority));
        for (Listener listener : ordered) {
            if (listener.type != null) {
                if (listener.type.isInstance(event)) listener.handler.accept(event);
            } else if (!listener.rejected.contains(event.getClass())) {
                try {
                    listener.handler.accept(event);
                } catch (ClassCastException mismatch) {
                    StackTraceElement[] trace = mismatch.getStackTrace();
                    // Only a failed cast in the lambda itself (its frame is hidden, so the cast shows as thrown
                    // right here) means "not this listener's event".
                    String thrower = trace.length == 0 ? "" : trace[0].getClassName();
                    if (!thrower.equals(EventBus.class.getName()) && !thrower.equals(listener.handler.getClass().getName())) {
                        throw mismatch;
                    }
                    listener.rejected.add(event.getClass());
                }
            }
        }
        return event;
    }
}
