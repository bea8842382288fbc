/*
 * Turns a 128x128 map colour array into rooms and doors on an 11x11 half-tile grid, then answers
 * lookups against that result. parse calls calibrate to get the room pixel size and grid origin.
 * It then samples a centre pixel and a side pixel for every half-tile and marks even-even tiles as
 * room nodes and mixed-parity tiles as doors or separators. A breadth-first search joins the nodes
 * into rooms, and each door is linked to the rooms on its two sides. The immutable Snapshot maps
 * half-tiles, map pixels or world coordinates back to rooms and carries a hash of every sampled
 * pixel pair.
 */
package com.velreza.skyblock.dungeonmap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a 128x128 dungeon map color array into rooms, doors and room states.
 */
public final class DungeonMapTopology {
	public static final int MAP_SIZE = 128;
	/**
	 * Half-tiles per axis; parse treats even-even indices as room cells and mixed-parity indices
	 * as the gaps between them.
	 */
	public static final int HALF_GRID = 11;
	public static final int WORLD_START_X = -185;
	public static final int WORLD_START_Z = -185;
	public static final int WORLD_HALF_ROOM = 16;

	/**
	 * The four axis neighbours, used by the flood fill and by the separator check.
	 */
	private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	public enum RoomType {
		BLOOD, FAIRY, RARE, CHAMPION, PUZZLE, TRAP, NORMAL, ENTRANCE, UNKNOWN;
		public static RoomType fromMapColor(int color) {
			// Only the low byte counts; any unlisted colour gives UNKNOWN, which parse treats as
			// no room.
			return switch (color & 0xFF) {
				case 18 -> BLOOD;
				case 82 -> FAIRY;
				case 34 -> RARE;
				case 74 -> CHAMPION;
				case 66 -> PUZZLE;
				case 62 -> TRAP;
				case 63, 85 -> NORMAL;
				case 30 -> ENTRANCE;
				default -> UNKNOWN;
			};
		}
	}

	public enum RoomState { UNKNOWN, UNOPENED, DISCOVERED, FAILED, CLEARED, GREEN;
		public boolean completed() { return this == CLEARED || this == GREEN; }
	}

	public enum DoorType { BLOOD, WITHER, NORMAL, ENTRANCE, UNKNOWN;
		public static DoorType fromMapColor(int color) {
			return switch (color & 0xFF) {
				case 18 -> BLOOD;
				case 119 -> WITHER;
				case 34, 63, 62, 66, 74, 82, 85 -> NORMAL;
				case 30 -> ENTRANCE;
				default -> UNKNOWN;
			};
		}
	}

	/** One possible node position in the 11x11 half-tile map grid. */
	public record HalfTile(int x, int z) {
		/**
		 * Row-major index shared with nodeRoomIds and parse's arrays; for example (3, 2) gives
		 * 2*11+3 = 25.
		 */
		public int index() { return z * HALF_GRID + x; }
		/**
		 * One grid step is 16 blocks, so x = 2 gives -185 + 2*16 = -153.
		 */
		public int worldX() { return WORLD_START_X + x * WORLD_HALF_ROOM; }
		public int worldZ() { return WORLD_START_Z + z * WORLD_HALF_ROOM; }
	}

	/** Connected group of half-tiles; multi-tile rooms are joined through separator nodes. */
	public record Room(String id, RoomType type, RoomState state, List<HalfTile> nodes, int centerWorldX, int centerWorldZ) {
		public Room { nodes = List.copyOf(nodes); }
		public boolean completed() { return state.completed(); }
		public boolean containsHalfTile(int x, int z) {
			for (HalfTile node : nodes) if (node.x == x && node.z == z) return true;
			return false;
		}
	}

	/** Door on an odd half-tile between two room nodes; roomA/roomB are null when that side has no known room. */
	public record Door(int x, int z, int worldX, int worldZ, DoorType type, RoomState state, String roomA, String roomB) {}

	/**
	 * Map pixel size of a room and the top-left map corner of the first room of the grid.
	 */
	public record Layout(int roomPixelSize, int startCornerX, int startCornerZ) {
		public int halfRoom() { return roomPixelSize / 2; }
		/**
		 * Pixel step between half-tiles: 16 px rooms give 8+2 = 10 and 18 px rooms give 9+2 = 11.
		 */
		public int halfTileStride() { return halfRoom() + 2; }
		public int startCenterX() { return startCornerX + halfRoom(); }
		public int startCenterZ() { return startCornerZ + halfRoom(); }
	}

	/**
	 * nodeRoomIds holds each half-tile's room id by HalfTile index, or null; it is cloned so later
	 * changes by the caller don't reach the snapshot.
	 */
	public record Snapshot(Layout layout, List<Room> rooms, List<Door> doors, String[] nodeRoomIds, long fingerprint) {
		public Snapshot {
			rooms = List.copyOf(rooms);
			doors = List.copyOf(doors);
			nodeRoomIds = nodeRoomIds.clone();
		}

		/**
		 * Has no rooms, all node ids null and fingerprint 0, so usable() is false.
		 */
		public static Snapshot empty(int floorNumber) {
			return new Snapshot(fallbackLayout(floorNumber), List.of(), List.of(), new String[HALF_GRID * HALF_GRID], 0);
		}

		public boolean usable() { return !rooms.isEmpty(); }

		public Room roomById(String id) {
			if (id == null) return null;
			for (Room room : rooms) if (room.id.equals(id)) return room;
			return null;
		}

		public Room roomAtHalfTile(int x, int z) {
			if (x < 0 || z < 0 || x >= HALF_GRID || z >= HALF_GRID) return null;
			return roomById(nodeRoomIds[z * HALF_GRID + x]);
		}

		/** Resolves a map texture pixel to the room with the nearest node centre, within 1.35 strides. */
		public Room roomAtMapPixel(double mapX, double mapZ) {
			if (!usable()) return null;
			Room best = null;
			double bestDist = Double.MAX_VALUE;
			int stride = layout.halfTileStride();
			int startX = layout.startCenterX();
			int startZ = layout.startCenterZ();
			for (Room room : rooms) {
				for (HalfTile node : room.nodes) {
					// Node centre in map pixels; for example start 31, stride 10 and node x 3 give
					// 61.
					double px = startX + node.x * stride;
					double pz = startZ + node.z * stride;
					double dx = mapX - px, dz = mapZ - pz;
					double dist = dx * dx + dz * dz;
					if (dist < bestDist) { best = room; bestDist = dist; }
				}
			}
			// Squared distances are compared, so with stride 10 a pixel must lie within 13.5 px of
			// some node centre.
			double limit = stride * 1.35;
			return bestDist <= limit * limit ? best : null;
		}

		public Room roomAtWorld(double worldX, double worldZ) {
			// For example worldX -150 gives (-150+185)/16 = 2.19, which rounds to half-tile 2.
			double gx = (worldX - WORLD_START_X) / WORLD_HALF_ROOM;
			double gz = (worldZ - WORLD_START_Z) / WORLD_HALF_ROOM;
			// Positions up to 1.25 half-tiles outside the index range 0..10 are still accepted on
			// each side.
			if (gx < -1.25D || gz < -1.25D || gx > HALF_GRID + 0.25D || gz > HALF_GRID + 0.25D) return null;
			int hx = (int) Math.round(gx), hz = (int) Math.round(gz);
			Room exact = roomAtHalfTile(hx, hz);
			// The exact hit also covers separator tiles, because parse writes room ids for
			// separators too.
			if (exact != null) return exact;
			Room best = null;
			double bestDist = Double.MAX_VALUE;
			for (Room room : rooms) {
				for (HalfTile node : room.nodes) {
					// The fallback considers only even-even nodes within 17.5 blocks on each axis,
					// a little over one half-tile step.
					if ((node.x & 1) != 0 || (node.z & 1) != 0) continue;
					double dx = worldX - node.worldX(), dz = worldZ - node.worldZ();
					if (Math.abs(dx) > 17.5D || Math.abs(dz) > 17.5D) continue;
					double dist = dx * dx + dz * dz;
					if (dist < bestDist) { best = room; bestDist = dist; }
				}
			}
			return best;
		}

		public List<Room> adjacentRooms(Room room) {
			if (room == null) return List.of();
			// The LinkedHashMap drops rooms reached through several doors while keeping door
			// order.
			Map<String, Room> unique = new LinkedHashMap<>();
			for (Door door : doors) {
				String other = null;
				if (room.id.equals(door.roomA)) other = door.roomB;
				else if (room.id.equals(door.roomB)) other = door.roomA;
				// roomById returns null for a null id, so doors that don't touch this room, or
				// whose far side is unknown, add nothing.
				Room value = roomById(other);
				if (value != null) unique.put(value.id, value);
			}
			return List.copyOf(unique.values());
		}

		public List<Door> frontierDoors() {
			List<Door> result = new ArrayList<>();
			for (Door door : doors) {
				boolean aKnown = roomById(door.roomA) != null;
				boolean bKnown = roomById(door.roomB) != null;
				// Keeps doors where exactly one side resolves to a room.
				if (aKnown != bKnown) result.add(door);
			}
			return List.copyOf(result);
		}
	}

	public static Snapshot parse(byte[] colors, int floorNumber) {
		// An array shorter than 128*128 yields the empty snapshot.
		if (colors == null || colors.length < MAP_SIZE * MAP_SIZE) return Snapshot.empty(floorNumber);
		Layout layout = calibrate(colors, floorNumber);

		int halfRoom = layout.halfRoom();
		int stride = layout.halfTileStride();
		int startX = layout.startCenterX();
		int startZ = layout.startCenterZ();
		// These arrays run parallel to each other and are indexed like HalfTile.index.
		int[] centers = new int[HALF_GRID * HALF_GRID];
		int[] sides = new int[centers.length];
		boolean[] roomNode = new boolean[centers.length];
		boolean[] separator = new boolean[centers.length];
		DoorType[] doorTypes = new DoorType[centers.length];
		RoomState[] nodeStates = new RoomState[centers.length];
		RoomType[] nodeTypes = new RoomType[centers.length];

		for (int x = 0; x < HALF_GRID; x++) {
			for (int z = 0; z < HALF_GRID; z++) {
				int idx = z * HALF_GRID + x;
				int mapX = startX + x * stride;
				int mapZ = startZ + z * stride;
				// Tiles whose sample falls off the map keep 0 in centers and sides and are never
				// classified.
				if (!inside(mapX, mapZ)) continue;
				int center = color(colors, mapX, mapZ);
				int side;
				// Even-even tiles read their side pixel halfRoom pixels up and left of the centre.
				// Tiles with odd x read 4 px above, and the others read 4 px left.
				if ((x & 1) == 0 && (z & 1) == 0) {
					int sx = mapX - halfRoom, sz = mapZ - halfRoom;
					side = inside(sx, sz) ? color(colors, sx, sz) : 0;
				} else if ((x & 1) == 1) {
					int sz = mapZ - 4;
					side = inside(mapX, sz) ? color(colors, mapX, sz) : 0;
				} else {
					int sx = mapX - 4;
					side = inside(sx, mapZ) ? color(colors, sx, mapZ) : 0;
				}
				centers[idx] = center;
				sides[idx] = side;
				// A zero centre leaves the tile unclassified, though its zeros still feed the
				// fingerprint.
				if (center == 0) continue;
				if ((x & 1) == 0 && (z & 1) == 0) {
					RoomType type = RoomType.fromMapColor(side);
					if (type != RoomType.UNKNOWN) {
						roomNode[idx] = true;
						nodeTypes[idx] = type;
						nodeStates[idx] = roomState(center, type);
					}
				} else if ((x & 1) != (z & 1)) {
					// With a zero side pixel, the centre colour gives a door type. Otherwise a
					// room colour on the side marks the tile as a separator.
					if (side == 0) {
						DoorType type = DoorType.fromMapColor(center);
						if (type != DoorType.UNKNOWN) doorTypes[idx] = type;
					} else {
						RoomType type = RoomType.fromMapColor(side);
						if (type != RoomType.UNKNOWN) {
							roomNode[idx] = true;
							separator[idx] = true;
							nodeTypes[idx] = type;
							// Separators do not count towards the room's state.
							nodeStates[idx] = RoomState.DISCOVERED;
						}
					}
				}
			}
		}

		String[] nodeRoomIds = new String[centers.length];
		List<Room> rooms = new ArrayList<>();
		boolean[] visited = new boolean[centers.length];
		for (int idx = 0; idx < roomNode.length; idx++) {
			if (!roomNode[idx] || visited[idx]) continue;
			int x = idx % HALF_GRID, z = idx / HALF_GRID;
			// Ignore stray separator nodes which are not connected to any even half-tile.
			if (separator[idx] && !hasAdjacentEvenRoom(roomNode, x, z)) continue;
			List<Integer> component = new ArrayList<>();
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			queue.add(idx);
			visited[idx] = true;
			while (!queue.isEmpty()) {
				int current = queue.removeFirst();
				component.add(current);
				int cx = current % HALF_GRID, cz = current / HALF_GRID;
				for (int[] dir : DIRS) {
					int nx = cx + dir[0], nz = cz + dir[1];
					if (!valid(nx, nz)) continue;
					int ni = nz * HALF_GRID + nx;
					// Two nodes are linked only when one of them is a separator, so even room
					// nodes connect through separators and never through door tiles.
					if (visited[ni] || !roomNode[ni] || (!separator[current] && !separator[ni])) continue;
					visited[ni] = true;
					queue.addLast(ni);
				}
			}
			// Sorting makes the id and node order follow the grid index rather than the search
			// order.
			component.sort(Integer::compareTo);
			List<HalfTile> nodes = new ArrayList<>();
			RoomType type = RoomType.UNKNOWN;
			RoomState state = RoomState.UNKNOWN;
			int sumX = 0, sumZ = 0, centerCount = 0;
			StringBuilder idBuilder = new StringBuilder();
			for (int value : component) {
				int nx = value % HALF_GRID, nz = value / HALF_GRID;
				nodes.add(new HalfTile(nx, nz));
				// Separators stay in nodes but add nothing to the id, type, state or centre.
				if (separator[value]) continue;
				if (idBuilder.length() > 0) idBuilder.append('.');
				// For example, even nodes 24 and 26 give id "24.26".
				idBuilder.append(value);
				// The type comes from the lowest-index even node, and the state is the
				// highest-ranked state among the even nodes.
				if (type == RoomType.UNKNOWN) type = nodeTypes[value];
				state = stronger(state, nodeStates[value]);
				sumX += WORLD_START_X + nx * WORLD_HALF_ROOM;
				// The centre is the integer mean of the even nodes' world positions; for example x
				// -185 and -153 average to -169.
				sumZ += WORLD_START_Z + nz * WORLD_HALF_ROOM;
				centerCount++;
			}
			// A component with no even node yields no room, and its tiles keep null ids.
			if (centerCount == 0) continue;
			String id = idBuilder.toString();
			for (int value : component) nodeRoomIds[value] = id;
			rooms.add(new Room(id, type, state, nodes, sumX / centerCount, sumZ / centerCount));
		}

		List<Door> doors = new ArrayList<>();
		for (int idx = 0; idx < doorTypes.length; idx++) {
			DoorType type = doorTypes[idx];
			if (type == null) continue;
			int x = idx % HALF_GRID, z = idx / HALF_GRID;
			String a = null, b = null;
			// An odd-x door joins its left and right neighbours; otherwise the odd z joins above
			// and below. Odd indices lie in 1..9, so the ±1 neighbours stay in the grid.
			if ((x & 1) == 1) {
				a = nodeRoomIds[z * HALF_GRID + (x - 1)];
				b = nodeRoomIds[z * HALF_GRID + (x + 1)];
			} else if ((z & 1) == 1) {
				a = nodeRoomIds[(z - 1) * HALF_GRID + x];
				b = nodeRoomIds[(z + 1) * HALF_GRID + x];
			}
			doors.add(new Door(x, z, WORLD_START_X + x * WORLD_HALF_ROOM, WORLD_START_Z + z * WORLD_HALF_ROOM, type,
				centers[idx] == 85 ? RoomState.UNOPENED : RoomState.DISCOVERED, a, b));
		}
		// Rooms are ordered by their lowest node index, since each room's nodes are already
		// sorted.
		rooms.sort(Comparator.comparingInt(room -> room.nodes.getFirst().index()));
		return new Snapshot(layout, rooms, doors, nodeRoomIds, fingerprint(centers, sides));
	}

	/**
	 * Uses the first run of at least 16 entrance-colored pixels, the entrance room's top row, to pick the
	 * room pixel size and, on floors above 3, the grid origin. Floors 0 to 3 use fixed origins.
	 */
	public static Layout calibrate(byte[] colors, int floorNumber) {
		int bestStart = -1;
		int bestLength = 0;
		int currentStart = 0;
		int currentLength = 0;
		// Scans row by row, because index i is pixel (i & 127, i >> 7).
		for (int i = 0; i < colors.length; i++) {
			if ((colors[i] & 0xFF) == 30) {
				if (currentLength == 0) currentStart = i;
				currentLength++;
			} else {
				// The first run of at least 16 pixels wins; later rows may run on through a side door
				// of the same colour.
				if (currentLength >= 16) { bestStart = currentStart; bestLength = currentLength; break; }
				currentLength = 0;
			}
		}
		// Catches a run that reaches the end of the array, which the loop never closes.
		if (currentLength >= 16 && currentLength > bestLength) { bestStart = currentStart; bestLength = currentLength; }
		// A run of exactly 18 means 18 px rooms; any other run of 16 or more means 16 px rooms.
		int size = bestLength == 18 ? 18 : bestLength >= 16 ? 16 : fallbackLayout(floorNumber).roomPixelSize;
		// Floors 0 to 3 keep fixed corners whatever the scan found; only the size is measured.
		if (floorNumber == 0) return new Layout(size, 22, 22);
		if (floorNumber == 1) return new Layout(size, 22, 11);
		if (floorNumber == 2 || floorNumber == 3) return new Layout(size, 11, 11);
		if (bestStart >= 0) {
			// For example, index 685 gives pixel (45, 5). With 16 px rooms the step is 20, two
			// half-tile strides, so the corner becomes (45 mod 20, 5 mod 20) = (5, 5).
			int px = bestStart & 127, pz = bestStart >> 7; int stride = size + 4;
			return new Layout(size, Math.floorMod(px, stride), Math.floorMod(pz, stride));
		}
		return fallbackLayout(floorNumber);
	}

	public static Layout fallbackLayout(int floorNumber) {
		// Floors up to 3 default to 18 px rooms and higher floors to 16 px.
		int size = floorNumber <= 3 ? 18 : 16;
		return switch (floorNumber) {
			case 0 -> new Layout(size, 22, 22);
			case 1 -> new Layout(size, 22, 11);
			case 2, 3 -> new Layout(size, 11, 11);
			case 4 -> new Layout(size, 5, 16);
			default -> new Layout(size, 5, 5);
		};
	}

	/**
	 * Lets parse skip separators that touch no even room node.
	 */
	private static boolean hasAdjacentEvenRoom(boolean[] roomNode, int x, int z) {
		for (int[] dir : DIRS) {
			int nx = x + dir[0], nz = z + dir[1];
			if (valid(nx, nz) && (nx & 1) == 0 && (nz & 1) == 0 && roomNode[nz * HALF_GRID + nx]) return true;
		}
		return false;
	}

	private static RoomState roomState(int centerColor, RoomType type) {
		return switch (centerColor & 0xFF) {
			// The same centre colour can mean different states depending on the room type read
			// from the side pixel.
			case 18 -> type == RoomType.PUZZLE ? RoomState.FAILED : RoomState.DISCOVERED;
			case 34 -> RoomState.CLEARED;
			case 30 -> type == RoomType.ENTRANCE ? RoomState.DISCOVERED : RoomState.GREEN;
			case 85, 119 -> RoomState.UNOPENED;
			default -> RoomState.DISCOVERED;
		};
	}

	private static RoomState stronger(RoomState a, RoomState b) {
		// On a tie the first argument is kept.
		return rank(b) > rank(a) ? b : a;
	}

	private static int rank(RoomState value) {
		// A null state ranks like UNKNOWN, and completed states rank highest, so one cleared node
		// makes the whole room cleared.
		return switch (value == null ? RoomState.UNKNOWN : value) {
			case UNKNOWN -> 1;
			case UNOPENED -> 2;
			case DISCOVERED -> 3;
			case FAILED -> 4;
			case CLEARED -> 5;
			case GREEN -> 6;
		};
	}

	private static long fingerprint(int[] centers, int[] sides) {
		// FNV-1a 64-bit hash over each half-tile's centre byte and then its side byte, in index
		// order.
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < centers.length; i++) {
			h ^= centers[i] & 0xFF; h *= 0x100000001b3L;
			h ^= sides[i] & 0xFF; h *= 0x100000001b3L;
		}
		return h;
	}

	private static int color(byte[] colors, int x, int z) { return colors[z * MAP_SIZE + x] & 0xFF; }
	private static boolean inside(int x, int z) { return x >= 0 && z >= 0 && x < MAP_SIZE && z < MAP_SIZE; }
	private static boolean valid(int x, int z) { return x >= 0 && z >= 0 && x < HALF_GRID && z < HALF_GRID; }
	private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

	private DungeonMapTopology() {}
}
