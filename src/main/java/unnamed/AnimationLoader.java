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
	public static int[] idsForMap(final int mapId) {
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
	public static int[] idsToFree(final int mapId) {
		return idsForMap(mapId);
	}

	/**
	 * Loads the animations ids into animations and the sheets they draw from into sheets.
	 */
	public static void load(final String path, final int[] ids, final Animation[] animations,
			final CompressedSprite[] sheets) {
		try {
			final DataInputStream data = open(path);
			final int maps = data.readShort();
			for (int map = 0; map < maps; map++) {
				data.skipBytes(data.readByte());
			}
			final boolean[] needed = new boolean[sheets.length];
			final int count = data.readShort();
			for (int id = 0; id < count; id++) {
				final int length = data.readInt();
				if (!contains(ids, id) || animations[id] != null) {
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
							needed[parts[part]] = true;
							parts[part + 1] = data.readByte();
							parts[part + 2] = data.readShort();
							parts[part + 3] = data.readShort();
							parts[part + 4] = data.readByte();
						}
						actions[action][frame] = parts;
					}
				}
				animations[id] = new Animation(actions);
			}
			final int sheetCount = data.readShort();
			for (int sheet = 0; sheet < sheetCount; sheet++) {
				final int length = data.readInt();
				if (needed[sheet] && sheets[sheet] == null) {
					sheets[sheet] = CompressedSprite.read(data);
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
	public static void free(final int[] ids, final Animation[] animations, final CompressedSprite[] sheets) {
		for (int index = 0; index < ids.length; index++) {
			final Animation animation = animations[ids[index]];
			if (animation == null) {
				continue;
			}
			for (int action = 0; action < animation.actions.length; action++) {
				for (int frame = 0; frame < animation.actions[action].length; frame++) {
					final short[] parts = animation.actions[action][frame];
					for (int part = 1; part < parts.length; part += 5) {
						if (sheets[parts[part]] != null) {
							sheets[parts[part]].release();
							sheets[parts[part]] = null;
						}
					}
				}
			}
			animation.release();
			animations[ids[index]] = null;
		}
	}

	/**
	 * Builds the frame images of every loaded sheet.
	 */
	public static void buildFrames(final CompressedSprite[] sheets) {
		for (int index = 0; index < sheets.length; index++) {
			if (sheets[index] != null) {
				sheets[index].buildFrames(true);
			}
		}
	}
}
