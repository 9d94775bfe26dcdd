// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (not the real class): text, style, siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings;
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text == null ? "" : text;
        this.siblings = new ArrayList<>();
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style added) {
        style = added.applyTo(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        style = style.applyFormat(formatting);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
        Style effective = style.applyTo(parentStyle);
        Optional<T> result = consumer.accept(effective, text);
        for (int i = 0; result.isEmpty() && i < siblings.size(); i++) {
            result = siblings.get(i).visit(consumer, effective);
        }
        return result;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder();
        visit((s, part) -> {
            builder.append(part);
            return Optional.empty();
        }, Style.EMPTY);
        return builder.toString();
    }

    /**
     * This gives plain text; Minecraft's toString gives a debug form with contents, style and
     * siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}
