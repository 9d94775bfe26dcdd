// Stand-in for Minecraft's net.minecraft.network.chat.Component (not the real class): styled text with siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;
import java.util.Optional;

public sealed interface Component extends Message permits MutableComponent {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    // No language files here: the key itself is the text; arguments are not shown.
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key);
    }

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    // Calls the consumer with each piece of text and its effective style; stops at the first non-empty result.
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle);

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
