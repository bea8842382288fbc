// Stand-in for Minecraft's ChatFormatting: the 22 legacy formatting codes, no game logic.
package net.minecraft;

/**
 * The legacy chat formatting codes: sixteen colours ({@code 0}-{@code f}), five decorations
 * ({@code k}-{@code o}) and {@link #RESET} ({@code r}).
 */
public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', true),
    BOLD('l', true),
    STRIKETHROUGH('m', true),
    UNDERLINE('n', true),
    ITALIC('o', true),
    RESET('r', false);

    /** The character that starts every legacy code in a string. */
    public static final char PREFIX_CODE = '\u00a7';

    private final char code;
    private final boolean isFormat;
    private final Integer color;

    ChatFormatting(char code, int rgb) {
        this.code = code;
        this.isFormat = false;
        this.color = rgb;
    }

    ChatFormatting(char code, boolean isFormat) {
        this.code = code;
        this.isFormat = isFormat;
        this.color = null;
    }

    /** True for the five decorations OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE and ITALIC. */
    public boolean isFormat() {
        return isFormat;
    }

    /** True for the sixteen colours; false for the decorations and RESET. */
    public boolean isColor() {
        return !isFormat && this != RESET;
    }

    /** The colour as 0xRRGGBB, or null for the decorations and RESET. */
    public Integer getColor() {
        return color;
    }

    /** The format for a code character (either case), or null when the character is no code. */
    public static ChatFormatting getByCode(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting format : values()) {
            if (format.code == lower) return format;
        }
        return null;
    }

    /** The legacy code as it appears in a string, {@code "§"} followed by the code character. */
    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }
}
