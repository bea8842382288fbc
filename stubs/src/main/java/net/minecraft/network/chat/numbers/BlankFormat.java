// Stand-in for Minecraft's BlankFormat: a score shown as nothing; no game logic.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Shows no score at all: the format a server picks to hide the sidebar numbers. */
public final class BlankFormat implements NumberFormat {
    public static final BlankFormat INSTANCE = new BlankFormat();

    private BlankFormat() {}

    /** Always a new empty component. */
    @Override
    public MutableComponent format(int number) {
        return Component.empty();
    }
}
