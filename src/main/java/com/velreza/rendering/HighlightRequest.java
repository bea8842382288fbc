package com.velreza.rendering;

/**
 * Resolved highlight settings for one entity: model tint, box and tracer parameters, and
 * whether a glowing outline is wanted.
 */
public record HighlightRequest(int modelArgb, boolean solidFill, boolean fullBright, boolean drawBox, int boxArgb, float lineWidth, double boxInflation, boolean drawTracer, float tracerLineWidth, boolean glowingOutline) {}
