/*
 * Immutable module descriptor; keywords are copied into an unmodifiable list, which rejects null
 * entries.
 */
package com.velreza.core.modules;

import java.util.List;

public record ModuleMetadata(
    String id,
    String name,
    String description,
    ModuleCategory category,
    boolean defaultEnabled,
    List<String> keywords
) {
    public ModuleMetadata {
        keywords = List.copyOf(keywords);
    }
}
