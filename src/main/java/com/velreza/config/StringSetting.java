package com.velreza.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Stores text exactly as given; JSON null, arrays or objects leave the current value unchanged.
 */
public final class StringSetting implements Setting<String> {
    private final String key, label; private String value;
    /**
     * The default also goes through set, so a null default is stored as "".
     */
    public StringSetting(String key, String label, String value) { this.key = key; this.label = label; set(value); }
    @Override public String key() { return key; } @Override public String label() { return label; }
    /**
     * A null argument becomes the empty string, so get() never returns null.
     */
    @Override public String get() { return value; } @Override public void set(String value) { this.value = value == null ? "" : value; }
    @Override public JsonElement toJson() { return new JsonPrimitive(value); }
    /**
     * Number and boolean primitives are stored as their text, so 5 becomes "5". JSON null is not a
     * primitive and is skipped.
     */
    @Override public void fromJson(JsonElement e) { if (e != null && e.isJsonPrimitive()) value = e.getAsString(); }
}
