/*
 * Keeps modules in registration order; category and byId scan that list, so when ids repeat, byId
 * returns the earliest registered match. register returns its argument for inline use.
 */
package com.velreza.core.modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class ModuleRegistry {
    private final List<ArowosModule> modules = new ArrayList<>();

    public <T extends ArowosModule> T register(T module) { modules.add(module); return module; }
    public List<ArowosModule> all() { return Collections.unmodifiableList(modules); }
    public List<ArowosModule> category(ModuleCategory c) { return modules.stream().filter(m -> m.category() == c).toList(); }
    public Optional<ArowosModule> byId(String id) { return modules.stream().filter(m -> m.id().equals(id)).findFirst(); }
}
