/*
 * Builds a per-run view of the dungeon party from tab-list lines and chat messages, tracking each
 * member's class, alive state, tab order and counts of rooms, secrets, deaths, puzzles and
 * terminals. Calling tick every client tick refreshes tab data and resets all state when the run
 * start time changes; onGameMessage and the credit methods add counts, with time windows so that
 * one event reported through both chat and other channels is counted once. Members are keyed by
 * lowercase name and created on first mention. Readers get immutable MemberSnapshot copies.
 */
package com.velreza.skyblock.dungeon;

import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.parsing.HypixelTextParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

public final class DungeonPartyTracker {
	/**
	 * Full-line match for a tab entry: a bracketed number, optional bracketed tags, the name, then
	 * a parenthesised class or DEAD with optional trailing text, e.g. "[12] Steve (Mage 30)" gives
	 * Steve and Mage.
	 */
	private static final Pattern TAB_PLAYER = Pattern.compile(
			"^\\s*\\[(?:\\d+)]\\s+(?:\\[[^]]+]\\s+)*" + "(?<name>[A-Za-z0-9_]{1,16})" + "\\b.*?\\("
					+ "(?<clazz>Healer|Mage|Berserk|Archer|Tank|DEAD)" + "(?:\\s+[^)]*)?\\)\\s*$",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Fallback used when the full pattern fails; it only locates the class parentheses anywhere in
	 * the line.
	 */
	private static final Pattern CLASS = Pattern.compile(
			"\\((?<clazz>Healer|Mage|Berserk|Archer|Tank|DEAD)(?:\\s+[^)]*)?\\)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern NAME_TOKEN = Pattern.compile("[A-Za-z0-9_]{1,16}");

	/**
	 * Skull-prefixed lines whose first word is Defeated are excluded from death counting.
	 */
	private static final Pattern DEATH = Pattern.compile(
			"^\\s*☠\\s+(?!Defeated\\b)(?<name>[A-Za-z0-9_]{1,16})\\s+.+", Pattern.CASE_INSENSITIVE);

	private static final Pattern PUZZLE_SOLVED = Pattern.compile(
			"(?i)^\\s*PUZZLE SOLVED!\\s+(?<name>[A-Za-z0-9_]{1,16})\\b.*");

	private static final Pattern PUZZLE_ALT = Pattern.compile(
			"(?i)^\\s*(?:\\[[^]]+]\\s+)*(?<name>[A-Za-z0-9_]{1,16})\\s+(?:completed|solved)\\s+(?:a|the)\\s+puzzle!?\\b.*");

	private static final Pattern TERM = Pattern.compile(
			"(?i)^\\s*(?:\\[[^]]+]\\s+)*(?<name>[A-Za-z0-9_]{1,16})\\s+(?:activated|completed|finished)\\s+(?:a\\s+|the\\s+)?(?:terminal|device|lever)!?.*");

	private static final Pattern EXPLICIT_SECRET = Pattern.compile(
			"(?i)^\\s*(?:\\[[^]]+]\\s+)*(?<name>[A-Za-z0-9_]{1,16})\\s+(?:found|discovered|collected|obtained)\\s+(?:a|1)\\s+secret!?.*");

	/**
	 * Keyed by lowercase name; insertion order also decides which member resolveDecorationOwner
	 * checks first.
	 */
	private final Map<String, MutableMember> members = new LinkedHashMap<>();
	/**
	 * Fingerprint of a recent chat event mapped to the time it was last seen.
	 */
	private final Map<String, Long> recentSignals = new HashMap<>();
	/**
	 * Run start time of the run the current state belongs to; zero after clear.
	 */
	private long runId;

	public void tick(Minecraft client, SkyBlockContext context) {
		if (!context.dungeon()) {
			return;
		}
		// A new positive start time means a new run, so all members and counters from the previous
		// run are discarded.
		if (context.runStartedAtMillis() > 0L && context.runStartedAtMillis() != runId) {
			clear();
			runId = context.runStartedAtMillis();
		}

		long now = System.currentTimeMillis();
		// Reset every tick so members missing from this tick's tab list sort last and fall back to
		// the lastTabSeenAt grace period.
		for (MutableMember member : members.values()) {
			member.order = Integer.MAX_VALUE;
			member.seenInTab = false;
		}
		int order = 0;
		for (String raw : context.tabLines()) {
			String line = HypixelTextParser.plain(raw);
			String name = null;
			String className = null;

			Matcher exact = TAB_PLAYER.matcher(line);
			if (exact.matches()) {
				name = exact.group("name");
				className = exact.group("clazz");
			} else {
				Matcher clazz = CLASS.matcher(line);
				if (!clazz.find()) continue;
				// Takes the last non-decoration token before the class parentheses, so "Steve Lvl
				// (Tank)" gives Steve.
				String prefix = line.substring(0, clazz.start());
				Matcher names = NAME_TOKEN.matcher(prefix);
				while (names.find()) {
					String candidate = names.group();
					if (isDecorationWord(candidate)) continue;
					name = candidate;
				}
				if (name == null) continue;
				className = clazz.group("clazz");
			}

			MutableMember member = member(name);
			member.order = order++;
			member.seenInTab = true;
			member.lastTabSeenAt = now;
			// A DEAD entry keeps the previously seen class instead of overwriting it.
			member.alive = !"DEAD".equalsIgnoreCase(className);
			if (member.alive) member.clazz = title(className);
		}

		// The local player is always listed first and takes the larger of the counted secrets and
		// the context's personal count, which is treated as exact.
		if (client != null && client.player != null) {
			MutableMember self = member(client.player.getName().getString());
			self.self = true;
			self.order = -1;
			self.seenInTab = true;
			self.lastTabSeenAt = now;
			self.secrets = Math.max(self.secrets, context.personalSecrets());
			self.secretsEstimated = false;
		}
	}

	public void onGameMessage(String raw) {
		if (raw == null || raw.isBlank()) {
			return;
		}
		String plain = HypixelTextParser.plain(raw);
		long now = System.currentTimeMillis();

		// Checks run in a fixed order and the first match wins, so a line is counted under one
		// category at most.
		Matcher death = DEATH.matcher(plain);
		if (death.matches()) {
			if (duplicateSignal("death:" + plain, now, 1000L)) return;
			MutableMember member = member(death.group("name"));
			member.deaths++;
			member.alive = false;
			return;
		}
		String puzzle = matchName(PUZZLE_SOLVED, plain);
		if (puzzle == null) puzzle = matchName(PUZZLE_ALT, plain);
		if (puzzle != null) {
			if (duplicateSignal("puzzle:" + plain, now, 1000L)) return;
			MutableMember member = member(puzzle);
			member.puzzles++;
			member.lastPuzzleChatAt = now;
			return;
		}
		String term = matchName(TERM, plain);
		if (term != null) {
			if (duplicateSignal("term:" + plain, now, 750L)) return;
			member(term).terms++;
			return;
		}
		String secret = matchName(EXPLICIT_SECRET, plain);
		if (secret != null) {
			if (duplicateSignal("secret:" + plain, now, 750L)) return;
			MutableMember member = member(secret);
			// Clamps any negative count to zero before adding one.
			member.secrets = Math.max(0, member.secrets) + 1;
			member.lastSecretChatAt = now;
			member.secretsEstimated = !member.self;
		}
	}

	/**
	 * No deduplication here; each call adds one room.
	 */
	public void creditRoom(String player) {
		if (player == null || player.isBlank()) return;
		member(player).rooms++;
	}

	public void creditPuzzle(String player) {
		if (player == null || player.isBlank()) {
			return;
		}
		MutableMember member = member(player);
		long now = System.currentTimeMillis();
		// Skips a map credit within 2500 ms of a chat credit or 500 ms of another map credit;
		// timestamps start at zero, so the first credit always passes.
		if (now - member.lastPuzzleChatAt <= 2500L || now - member.lastPuzzleMapAt <= 500L) {
			return;
		}
		member.puzzles++;
		member.lastPuzzleMapAt = now;
	}

	public void creditObservedSecrets(String player, int amount) {
		if (player == null || player.isBlank() || amount <= 0) {
			return;
		}
		MutableMember member = member(player);
		long now = System.currentTimeMillis();
		// Chat-reported secrets within the last 1200 ms take precedence over observed ones; this
		// path does not update lastSecretChatAt.
		if (now - member.lastSecretChatAt <= 1200L) {
			return;
		}
		member.secrets = Math.max(0, member.secrets) + amount;
		if (!member.self) {
			member.secretsEstimated = true;
		}
	}

	/**
	 * Matches the whole id or any name-like token in it against each member, case-insensitively,
	 * returning the first member found in insertion order or an empty string.
	 */
	public String resolveDecorationOwner(String decorationId) {
		if (decorationId == null || decorationId.isBlank()) {
			return "";
		}
		String lower = decorationId.toLowerCase(Locale.ROOT);
		for (MutableMember member : members.values()) {
			String name = member.name.toLowerCase(Locale.ROOT);
			if (lower.equals(name)) {
				return member.name;
			}
			Matcher tokens = NAME_TOKEN.matcher(decorationId);
			while (tokens.find()) {
				if (tokens.group().equalsIgnoreCase(member.name)) {
					return member.name;
				}
			}
		}
		return "";
	}

	/**
	 * Self first, then tab order, then name; members absent from the tab share Integer.MAX_VALUE
	 * and so sort by name.
	 */
	public List<MemberSnapshot> members() {
		List<MemberSnapshot> result = new ArrayList<>();
		members.values().stream()
				.sorted(Comparator.<MutableMember>comparingInt(m -> m.self ? -1 : m.order)
						.thenComparing(m -> m.name.toLowerCase(Locale.ROOT)))
				.forEach(m -> result.add(m.snapshot()));
		return List.copyOf(result);
	}

	public boolean isPartyMember(String name) {
		if (name == null) return false;
		// The given name is lowercased but not stripped of other characters, so it must already be
		// a plain name to be found.
		MutableMember member = members.get(name.toLowerCase(Locale.ROOT));
		if (member == null) {
			return false;
		}
		if (member.self) return true;
		// Members stay counted for 2500 ms after leaving the tab list.
		return member.seenInTab || System.currentTimeMillis() - member.lastTabSeenAt <= 2_500L;
	}

	public List<MemberSnapshot> livingNonSelfMembers() {
		long now = System.currentTimeMillis();
		return members.values().stream()
				.filter(member -> !member.self && member.alive && (member.seenInTab || now - member.lastTabSeenAt <= 2_500L)).sorted(
						Comparator.<MutableMember>comparingInt(
								member -> member.order))
				.map(MutableMember::snapshot).toList();
	}

	/**
	 * Empty until a tick has seen the local player.
	 */
	public String selfName() {
		return members.values().stream().filter(m -> m.self).map(m -> m.name).findFirst().orElse("");
	}

	public void clear() {
		members.clear();
		recentSignals.clear();
		runId = 0L;
	}

	private boolean duplicateSignal(String fingerprint, long now, long windowMs) {
		// The time is stored even for duplicates, so a message repeating every 900 ms inside a
		// 1000 ms window stays suppressed.
		Long previous = recentSignals.put(fingerprint, now);
		// Prunes entries older than 10 seconds only once more than 96 fingerprints are held.
		if (recentSignals.size() > 96) {
			recentSignals.entrySet().removeIf(entry -> now - entry.getValue() > 10_000L);
		}
		return previous != null && now - previous <= windowMs;
	}

	/**
	 * The display name keeps the casing of the first mention; later mentions in other casing reuse
	 * that entry.
	 */
	private MutableMember member(String rawName) {
		String name = normalizeName(rawName);
		return members.computeIfAbsent(name.toLowerCase(Locale.ROOT), ignored -> new MutableMember(name));
	}

	/**
	 * Strips every character outside letters, digits and underscore, maps "You" to the local
	 * player's name when one exists, and falls back to "Unknown" when nothing remains.
	 */
	private static String normalizeName(String raw) {
		String clean = raw == null ? "Unknown" : raw.replaceAll("[^A-Za-z0-9_]", "");
		if ("You".equalsIgnoreCase(clean)) {
			Minecraft mc = Minecraft.getInstance();
			if (mc.player != null) return mc.player.getName().getString();
		}
		return clean.isBlank() ? "Unknown" : clean;
	}

	private static String matchName(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		return matcher.matches() ? matcher.group("name") : null;
	}

	private static boolean isDecorationWord(String value) {
		String key = value.toLowerCase(Locale.ROOT);
		return key.equals("lvl") || key.equals("level") || key.equals("dead") || key.equals("mage")
				|| key.equals("tank") || key.equals("archer") || key.equals("berserk") || key.equals("healer");
	}

	/**
	 * Expects a non-empty value, which the class patterns guarantee; "MAGE" becomes "Mage".
	 */
	private static String title(String value) {
		String lower = value.toLowerCase(Locale.ROOT);
		return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}

	public record MemberSnapshot(String name, String clazz, boolean alive, boolean self, int rooms, int secrets,
			boolean secretsEstimated, int deaths, int puzzles, int terms) {
	}

	private static final class MutableMember {
		final String name;
		String clazz = "?";
		boolean alive = true;
		boolean self;
		/**
		 * Position in the latest tab list; -1 for self and Integer.MAX_VALUE when not seen this
		 * tick.
		 */
		int order = Integer.MAX_VALUE;
		int rooms;
		int secrets;
		/**
		 * True until the count comes from the local player's own data.
		 */
		boolean secretsEstimated = true;
		int deaths;
		int puzzles;
		int terms;
		/**
		 * Zero means never, which keeps the time-window checks from blocking the first event.
		 */
		long lastPuzzleChatAt;
		long lastPuzzleMapAt;
		long lastSecretChatAt;
		boolean seenInTab;
		long lastTabSeenAt;

		MutableMember(String name) {
			this.name = name;
		}

		MemberSnapshot snapshot() {
			return new MemberSnapshot(name, clazz, alive, self, rooms, secrets, secretsEstimated, deaths, puzzles, terms);
		}
	}
}
