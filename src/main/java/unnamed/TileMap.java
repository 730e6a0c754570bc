package unnamed;

import java.io.DataInputStream;

/**
 * One map's tiles from /bin/map.bin, as MapRenderer reads them:
 * <pre>
 * short mapCount, int offset[mapCount] (from the file start); per map:
 * short columns, short rows, byte layerCount,
 * byte groundIds[columns * rows], byte objectIds[columns * rows], byte codes[columns * rows],
 * short n, byte groundAttrs[n], short n, byte groundFrames[n],
 * short n, byte objectAttrs[n], short n, byte objectFrames[n],
 * byte sheetCount, sheets in CompressedSprite.read's format
 * </pre>
 * An id of -1 is an empty cell. Attributes are {frame set, transform} per id, frames {sheet, frame}
 * per frame set. Codes: 0 empty, 1 solid, 2 platform (stood on from above).
 */
public final class TileMap {
	/**
	 * Tile sheets of the loaded map.
	 */
	public static CompressedSprite[] sprites;
	public static final int tileWidth = 16;
	public static final int tileHeight = 16;
	public int columns;
	public int rows;
	public int layerCount;
	public byte[] groundIds;
	public byte[] objectIds;
	public byte[] codes;
	public byte[] groundAttrs;
	public byte[] groundFrames;
	public byte[] objectAttrs;
	public byte[] objectFrames;
	public int mapPixelWidth;
	public int mapPixelHeight;

	/**
	 * Makes an empty loader.
	 */
	public static TileMap create() {
		return new TileMap();
	}

	/**
	 * Loads map mapId from the file at path.
	 */
	public final void load(final int mapId, final String path) {
		try {
			final DataInputStream data = new DataInputStream(TileMap.class.getResourceAsStream(path));
			final int count = data.readShort();
			int offset = 0;
			for (int index = 0; index < count; index++) {
				final int value = data.readInt();
				if (index == mapId) {
					offset = value;
				}
			}
			data.skipBytes(offset - 2 - count * 4);
			columns = data.readShort();
			rows = data.readShort();
			layerCount = data.readByte();
			groundIds = bytes(data, columns * rows);
			objectIds = bytes(data, columns * rows);
			codes = bytes(data, columns * rows);
			groundAttrs = bytes(data, data.readShort());
			groundFrames = bytes(data, data.readShort());
			objectAttrs = bytes(data, data.readShort());
			objectFrames = bytes(data, data.readShort());
			sprites = new CompressedSprite[data.readByte()];
			for (int index = 0; index < sprites.length; index++) {
				sprites[index] = CompressedSprite.read(data);
			}
			data.close();
			mapPixelWidth = columns * tileWidth;
			mapPixelHeight = rows * tileHeight;
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	private static byte[] bytes(final DataInputStream data, final int length) throws Exception {
		final byte[] values = new byte[length];
		data.readFully(values);
		return values;
	}

	/**
	 * Collision code at (col, row): solid beside and below the map, empty above it.
	 */
	public final byte tileAt(final int col, final int row) {
		if (col < 0 || col >= columns || row >= rows) {
			return 1;
		}
		if (row < 0) {
			return 0;
		}
		return codes[col + row * columns];
	}

	/**
	 * Frees the map's tiles and sheets when release is true.
	 */
	public final void unload(final boolean release) {
		if (release) {
			groundIds = null;
			objectIds = null;
			codes = null;
			if (sprites != null) {
				for (int index = 0; index < sprites.length; index++) {
					sprites[index].release();
				}
			}
		}
	}
}
