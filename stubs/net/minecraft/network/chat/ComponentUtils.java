// Stand-in for Minecraft's net.minecraft.network.chat.ComponentUtils (not the real class): joins components.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

public final class ComponentUtils {
    private ComponentUtils() {
    }

    public static <T> Component formatList(Collection<? extends T> elements, Function<T, Component> toComponent) {
        MutableComponent joined = Component.empty();
        boolean first = true;
        for (T element : elements) {
            if (!first) {
                // The separator here is plain ", " text, while Minecraft's default list separator
                // is styled grey.
                joined.append(Component.literal(", "));
            }
            joined.append(toComponent.apply(element));
            first = false;
        }
        return joined;
    }
}
