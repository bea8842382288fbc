// Stand-in for Minecraft's MutableComponent: literal text, a Style and siblings; no game logic.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;

/** A component whose style and siblings can be changed in place. */
public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(String text) {
        this(text, Style.EMPTY, new ArrayList<>());
    }

    private MutableComponent(String text, Style style, List<Component> siblings) {
        this.text = Objects.requireNonNull(text, "text");
        this.style = style;
        this.siblings = siblings;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    /** The live sibling list; changes to it change this component. */
    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    /** Replaces the style. Returns this component. */
    public MutableComponent setStyle(Style style) {
        this.style = Objects.requireNonNull(style, "style");
        return this;
    }

    /** Adds {@code sibling} at the end. Returns this component. */
    public MutableComponent append(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling, "sibling"));
        return this;
    }

    /** Applies one format to the own style ({@link Style#applyFormat}). Returns this component. */
    public MutableComponent withStyle(ChatFormatting format) {
        this.style = style.applyFormat(format);
        return this;
    }

    /** Applies the formats to the own style in order ({@link Style#applyFormat}). Returns this component. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        Style result = style;
        for (ChatFormatting format : formats) result = result.applyFormat(format);
        this.style = result;
        return this;
    }

    @Override
    public String getString() {
        if (siblings.isEmpty()) return text;
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(text, style, new ArrayList<>(siblings));
    }

    @Override
    public List<Component> toFlatList(Style parent) {
        List<Component> out = new ArrayList<>();
        flattenInto(out, parent);
        return out;
    }

    private void flattenInto(List<Component> out, Style parent) {
        Style resolved = style.applyTo(parent);
        if (!text.isEmpty()) out.add(new MutableComponent(text, resolved, new ArrayList<>()));
        for (Component sibling : siblings) {
            if (sibling instanceof MutableComponent mutable) {
                mutable.flattenInto(out, resolved);
            } else {
                out.addAll(sibling.toFlatList(resolved));
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof MutableComponent component
                && text.equals(component.text)
                && style.equals(component.style)
                && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, style, siblings);
    }

    /** For example {@code literal{Hi}[style={color=red}, siblings=[literal{!}]]}. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("literal{").append(text).append('}');
        boolean hasStyle = !style.equals(Style.EMPTY);
        if (hasStyle || !siblings.isEmpty()) {
            out.append('[');
            if (hasStyle) out.append("style=").append(style);
            if (!siblings.isEmpty()) out.append(hasStyle ? ", " : "").append("siblings=").append(siblings);
            out.append(']');
        }
        return out.toString();
    }
}
