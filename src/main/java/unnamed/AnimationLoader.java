package unnamed;

import java.io.DataInputStream;

/**
 * Loads animations and their sprite sheets from /bin/animation.bin:
 * <pre>
 * short mapCount, per map: byte n, byte animationIds[n]
 * short animationCount, per animation: int length, byte actionCount,
 *   per action: byte frameCount, per frame: byte duration, byte partCount,
 *   per part: byte sheet, byte frame, short dx, short dy, byte transform
 * short sheetCount, per sheet: int length, the sheet in CompressedSprite.read's format
 * </pre>
 */
public final class AnimationLoader {
	private static DataInputStream open(final String path) {
		return new DataInputStream(AnimationLoader.class.getResourceAsStream(path));
	}

	/**
	 * Ids of the animations mapId needs.
	 */
	public static int[] b(final int mapId) {
		try {
			final DataInputStream data = open("/bin/animation.bin");
			final int count = data.readShort();
			int[] ids = new int[0];
			for (int map = 0; map < count; map++) {
				final int[] list = new int[data.readByte()];
				for (int index = 0; index < list.length; index++) {
					list[index] = data.readByte();
				}
				if (map == mapId) {
					ids = list;
				}
			}
			data.close();
			return ids;
		} catch (Exception error) {
			error.printStackTrace();
			return new int[0];
		}
	}

	/**
	 * Ids to free when leaving mapId: all it loaded.
	 */
	public static int[] c(final int mapId) {
		return b(mapId);
	}

	/**
	 * Loads the animations ids into o and the sheets they draw from into p.
	 */
	public static void a(final String path, final int[] ids, final Animation[] o, final CompressedSprite[] p) {
		try {
			final DataInputStream data = open(path);
			final int maps = data.readShort();
			for (int map = 0; map < maps; map++) {
				data.skipBytes(data.readByte());
			}
			final boolean[] sheets = new boolean[p.length];
			final int count = data.readShort();
			for (int id = 0; id < count; id++) {
				final int length = data.readInt();
				if (!contains(ids, id) || o[id] != null) {
					data.skipBytes(length);
					continue;
				}
				final short[][][] actions = new short[data.readByte()][][];
				for (int action = 0; action < actions.length; action++) {
					actions[action] = new short[data.readByte()][];
					for (int frame = 0; frame < actions[action].length; frame++) {
						final int duration = data.readByte();
						final short[] parts = new short[1 + 5 * data.readByte()];
						parts[0] = (short) duration;
						for (int part = 1; part < parts.length; part += 5) {
							parts[part] = data.readByte();
							sheets[parts[part]] = true;
							parts[part + 1] = data.readByte();
							parts[part + 2] = data.readShort();
							parts[part + 3] = data.readShort();
							parts[part + 4] = data.readByte();
						}
						actions[action][frame] = parts;
					}
				}
				o[id] = new Animation(actions);
			}
			final int sheetCount = data.readShort();
			for (int sheet = 0; sheet < sheetCount; sheet++) {
				final int length = data.readInt();
				if (sheets[sheet] && p[sheet] == null) {
					p[sheet] = CompressedSprite.read(data);
				} else {
					data.skipBytes(length);
				}
			}
			data.close();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	private static boolean contains(final int[] ids, final int id) {
		for (int index = 0; index < ids.length; index++) {
			if (ids[index] == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Frees the animations ids and the sheets they draw from.
	 */
	public static void a(final int[] ids, final Animation[] o, final CompressedSprite[] p) {
		for (int index = 0; index < ids.length; index++) {
			final Animation animation = o[ids[index]];
			if (animation == null) {
				continue;
			}
			for (int action = 0; action < animation.actions.length; action++) {
				for (int frame = 0; frame < animation.actions[action].length; frame++) {
					final short[] parts = animation.actions[action][frame];
					for (int part = 1; part < parts.length; part += 5) {
						if (p[parts[part]] != null) {
							p[parts[part]].release();
							p[parts[part]] = null;
						}
					}
				}
			}
			animation.a();
			o[ids[index]] = null;
		}
	}

	/**
	 * Builds the frame images of every loaded sheet.
	 */
	public static void a(final CompressedSprite[] p) {
		for (int index = 0; index < p.length; index++) {
			if (p[index] != null) {
				p[index].buildFrames(true);
			}
		}
	}
}
