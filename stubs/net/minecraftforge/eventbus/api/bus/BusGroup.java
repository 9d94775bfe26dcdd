// Stand-in for Forge EventBus 7's net.minecraftforge.eventbus.api.bus.BusGroup (not the real class): one bus per event type.
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BusGroup {
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    /** The bus of this group for the given event type, created on first use. */
    @SuppressWarnings("unchecked")
    public <E> EventBus<E> bus(Class<E> eventType) {
        return (EventBus<E>) buses.computeIfAbsent(eventType, type -> new EventBus<E>());
    }
}
