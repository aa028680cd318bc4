// Stand-in for Minecraft's MutableComponent: a component whose style can be changed; translations render in English.
package net.minecraft.network.chat;

import java.util.Map;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    /** The vanilla English texts of the translation keys this host renders. */
    private static final Map<String, String> EN_US = Map.of(
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.left", "%s left the game",
            "chat.type.text", "<%s> %s");
    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        if (text != null) return text;
        Object[] rendered = new Object[args.length];
        for (int i = 0; i < args.length; i++) rendered[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        String pattern = EN_US.get(key);
        // Only the three keys in EN_US render. Any other key comes back unchanged, whereas vanilla
        // looks keys up in its full English table.
        return pattern == null ? key : String.format(pattern, rendered);
    }

    @Override public Style getStyle() { return style; }

    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    @Override public String toString() { return getString(); }
}
