// Stand-in for Minecraft's Style: colour, formats, click and hover actions of chat text.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import java.util.StringJoiner;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null, null);
    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Set<ChatFormatting> formats, ClickEvent click, HoverEvent hover) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = click;
        this.hoverEvent = hover;
    }

    public Style withColor(ChatFormatting c) { return new Style(c, formats, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, formats, e, hoverEvent); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, formats, clickEvent, e); }

    public Style applyFormat(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return EMPTY;
        if (f.isColor()) return withColor(f);
        Set<ChatFormatting> more = EnumSet.noneOf(ChatFormatting.class);
        more.addAll(formats);
        more.add(f);
        return new Style(color, more, clickEvent, hoverEvent);
    }

    public boolean isEmpty() { return color == null && formats.isEmpty() && clickEvent == null && hoverEvent == null; }

    @Override
    public String toString() {
        // Gives a compact list such as {red, bold, click run_command "/spawn"}; vanilla's toString
        // names each field.
        StringJoiner j = new StringJoiner(", ", "{", "}");
        if (color != null) j.add(color.getName());
        formats.forEach(f -> j.add(f.getName()));
        if (clickEvent != null) j.add("click " + clickEvent.getAction().name().toLowerCase() + " \"" + clickEvent.getValue() + "\"");
        if (hoverEvent != null) j.add("hover \"" + hoverEvent.getValue() + "\"");
        return j.toString();
    }
}
