// Stand-in for Forge EventBus 7's net.minecraftforge.eventbus.api.bus.CancellableEventBus (not the real class).
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Predicate;

public class CancellableEventBus<E> extends EventBus<E> {
    /** A listener that returns true cancels the event: later listeners are skipped and post returns true. */
    public void addListener(Predicate<E> listener) {
        listeners.add(listener);
    }

    @Override
    public boolean post(E event) {
        for (Predicate<E> listener : listeners) {
            if (listener.test(event)) {
                return true;
            }
        }
        return false;
    }
}
