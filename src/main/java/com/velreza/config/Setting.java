/*
 * Common contract for a named, labelled value that can be written to and read back from JSON.
 */
package com.velreza.config;

import com.google.gson.JsonElement;

public interface Setting<T> {
    String key(); String label();
    T get(); void set(T value);
    JsonElement toJson(); void fromJson(JsonElement value);
}
