// Stand-in for Brigadier's CommandContext: the parsed arguments of one run.
package com.mojang.brigadier.context;

import java.util.Map;

/** Handed to a Command: the arguments parsed by name. */
public final class CommandContext<S> {
    private final Map<String, Object> arguments;

    public CommandContext(Map<String, Object> arguments) {
        this.arguments = Map.copyOf(arguments);
    }

    /**
     * The value parsed for the named argument. Throws IllegalArgumentException when no argument
     * has that name on the path run, or when its value is not of the given class.
     */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A primitive class such as int.class never matches here, while Brigadier maps it to its
        // wrapper first.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + type);
        }
        return type.cast(value);
    }
}
