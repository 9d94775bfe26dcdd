// Stand-in for Forge EventBus 7's net.minecraftforge.eventbus.api.bus.EventBus (not the real class): listeners run in order.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EventBus<E> {
    // Each listener answers "cancel?"; plain Consumer listeners never cancel.
    final List<Predicate<E>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<E> listener) {
        listeners.add(event -> {
            listener.accept(event);
            return false;
        });
    }

    /** Calls every listener in registration order; returns whether the event was cancelled (never, here). */
    public boolean post(E event) {
        for (Predicate<E> listener : listeners) {
            listener.test(event);
        }
        return false;
    }
}
