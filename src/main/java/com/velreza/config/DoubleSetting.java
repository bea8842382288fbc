package com.velreza.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Stores a number kept within min..max; only the slider snaps to the step, so a stored value off
 * the grid stays as it is. Non-numeric or non-finite JSON leaves the current value unchanged.
 */
public final class DoubleSetting implements Setting<Double> {
    private final String key, label; private final double min, max, step; private double value;
    public DoubleSetting(String key, String label, double value, double min, double max, double step) {
        // The initial value is clamped as well. With min above max, every value clamps to min.
        this.key = key; this.label = label; this.min = min; this.max = max; this.step = step; this.value = clamp(value);
    }
    @Override public String key() { return key; } @Override public String label() { return label; }
    public double min() { return min; } public double max() { return max; } public double step() { return step; }
    /**
     * A null or NaN argument leaves the value unchanged.
     */
    @Override public Double get() { return value; } @Override public void set(Double value) { if (value != null && !value.isNaN()) this.value = clamp(value); }
    @Override public JsonElement toJson() { return new JsonPrimitive(value); }
    @Override public void fromJson(JsonElement e) {
        // A JSON literal too large for a double, such as 1e400, parses to Infinity; the finiteness
        // check rejects it.
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && Double.isFinite(e.getAsDouble())) value = clamp(e.getAsDouble());
    }
    /**
     * NaN passes through Math.min and Math.max unchanged, so callers must reject NaN before
     * clamping.
     */
    private double clamp(double v) { return Math.max(min, Math.min(max, v)); }
}
