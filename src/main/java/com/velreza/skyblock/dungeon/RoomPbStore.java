/*
 * Keeps the lowest time in milliseconds for each room signature and stores these times as JSON in
 * the config directory. Both public methods are synchronized and call ensureLoaded first, so the
 * file is read at most once and the map is only touched under the lock. Each new best triggers
 * save.
 */
package com.velreza.skyblock.dungeon;

import com.velreza.util.AsyncFileWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class RoomPbStore {
	private static final int SCHEMA = 1;

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final Path file = FabricLoader.getInstance().getConfigDir().resolve("velreza/room-pbs.json");
	private final Map<String, Long> bests = new HashMap<>();
	private boolean loaded;

	/**
	 * Returns Long.MAX_VALUE when the signature has no record, so any real time counts as better.
	 */
	public synchronized long best(String signature) {
		ensureLoaded();
		return bests.getOrDefault(signature, Long.MAX_VALUE);
	}

	/**
	 * Stores the time only when it is positive and strictly below the current best. Ties and blank
	 * signatures return false and write nothing.
	 */
	public synchronized boolean updateIfBetter(String signature, long millis) {
		if (signature == null || signature.isBlank() || millis <= 0)
			return false;
		ensureLoaded();
		long old = bests.getOrDefault(signature, Long.MAX_VALUE);
		if (millis >= old)
			return false;
		bests.put(signature, millis);
		save();
		return true;
	}

	private void ensureLoaded() {
		if (loaded)
			return;
		// This is set before reading, so a missing or broken file is not read again on later
		// calls.
		loaded = true;
		try {
			if (!Files.exists(file))
				return;
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				JsonElement parsed = JsonParser.parseReader(reader);
				if (!parsed.isJsonObject())
					return;
				JsonObject root = parsed.getAsJsonObject();
				JsonObject values = root.has("bests") && root.get("bests").isJsonObject() ? root.getAsJsonObject("bests") : new JsonObject();
				for (var entry : values.entrySet()) {
					// Each entry is parsed on its own, so one non-numeric value is skipped without
					// losing the rest.
					try {
						long value = entry.getValue().getAsLong();
						if (!entry.getKey().isBlank() && value > 0)
							bests.put(entry.getKey(), value);
					} catch (RuntimeException ignored) {
					}
				}
			}
		} catch (Exception ignored) {
			// Any other failure drops whatever was already loaded.
			bests.clear();
		}
	}

	private void save() {
		// The copy is taken under the lock, so the write task never reads the live map.
		Map<String, Long> snapshot = Map.copyOf(bests);
		AsyncFileWriter.submit(file, () -> {
			JsonObject root = new JsonObject();
			root.addProperty("schemaVersion", SCHEMA);
			JsonObject values = new JsonObject();
			// Keys are sorted so the file text depends only on the contents, not on HashMap order.
			snapshot.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.forEach(entry -> values.addProperty(entry.getKey(), entry.getValue()));
			root.add("bests", values);
			return gson.toJson(root);
		});
	}
}
