/*
 * Holds one on/off setting with a key and label, stored in JSON as a bare boolean primitive.
 */
package com.velreza.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class BooleanSetting implements Setting<Boolean> {
    private final String key, label; private boolean value;
    public BooleanSetting(String key, String label, boolean value) { this.key = key; this.label = label; this.value = value; }
    @Override public String key() { return key; } @Override public String label() { return label; }
    /**
     * A null argument is stored as false rather than leaving the value unchanged.
     */
    @Override public Boolean get() { return value; } @Override public void set(Boolean value) { this.value = Boolean.TRUE.equals(value); }
    @Override public JsonElement toJson() { return new JsonPrimitive(value); }
    /**
     * Missing or non-primitive JSON leaves the current value untouched.
     */
    @Override public void fromJson(JsonElement e) { if (e != null && e.isJsonPrimitive()) value = e.getAsBoolean(); }
}
