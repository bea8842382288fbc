// Stand-in for Minecraft's NumberFormat: how a scoreboard score is shown; no game logic.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

/** Turns a scoreboard score into the text shown beside its line. */
public interface NumberFormat {
    /** A new component showing {@code number}. */
    MutableComponent format(int number);
}
