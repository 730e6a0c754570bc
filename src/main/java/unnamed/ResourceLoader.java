/*
 * Reads a bundled binary resource as five tables in a fixed order from one stream; each reader
 * consumes exactly its table, so the call order in loadResources must match the file layout. Every
 * table begins with a big-endian short count, as DataInputStream reads it, followed by groups or
 * rows that carry their own short counts. Any failure is printed and ends loading early, and the
 * stream is closed in every case.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader {
	public static final void loadResources() {
		InputStream resourceAsStream = null;
		try {
			// Resolved through the String class with an absolute path, so the file is looked up
			// from the resource root.
			resourceAsStream = "".getClass().getResourceAsStream("/bin/flyer.bin");
			DataInputStream stream;
			readTriplets(stream = new DataInputStream(resourceAsStream));
			readEntries(stream);
			readQuintets(stream);
			readByteShorts(stream);
			readTripletsLogged(stream);
			return;
		} catch (Exception error) {
			Exception copy = error;
			error.printStackTrace();
			return;
		} finally {
			if (resourceAsStream != null) {
				try {
					resourceAsStream.close();
				} catch (Exception error) {
				}
			}
		}
	}

	/**
	 * Layout: group count, then for each group an entry count and three shorts per entry; e.g.
	 * counts 1 and 2 take 2 + 2 + 12 bytes.
	 */
	private static short[][][] readTriplets(DataInputStream stream) throws Exception {
		short count;
		short[][][] result = new short[count = stream.readShort()][][];

		for (int i = 0; i < count; i++) {
			short groupCount;
			short[][] group = new short[groupCount = stream.readShort()][];
			for (int j = 0; j < groupCount; j++) {
				short[] entry;
				(entry = new short[3])[0] = stream.readShort();
				entry[1] = stream.readShort();
				entry[2] = stream.readShort();
				group[j] = entry;
			}
			result[i] = group;
		}
		return result;
	}

	/**
	 * Same layout as readTriplets but with fourteen shorts per entry, the fifth converted from
	 * degrees.
	 */
	private static short[][][] readEntries(DataInputStream stream) throws Exception {
		short count;
		short[][][] result = new short[count = stream.readShort()][][];
		for (int i = 0; i < count; i++) {
			short groupCount;
			short[][] group = new short[groupCount = stream.readShort()][];
			for (int j = 0; j < groupCount; j++) {
				short[] entry;
				(entry = new short[14])[0] = stream.readShort();
				entry[1] = stream.readShort();
				entry[2] = stream.readShort();
				entry[3] = stream.readShort();
				entry[4] = stream.readShort();
				// Converts an angle in degrees to a 256-step value.
				if (entry[4] < 0) {
					entry[4] += 360;
				}
				// Negative angles are first moved into 0 to 359; e.g. 90 becomes 192, -90 becomes
				// 64, and 0 becomes 256.
				entry[4] = (short) (256 - entry[4] * 256 / 360);
				entry[5] = stream.readShort();
				entry[6] = stream.readShort();
				entry[7] = stream.readShort();
				entry[8] = stream.readShort();
				entry[9] = stream.readShort();
				entry[10] = stream.readShort();
				entry[11] = stream.readShort();
				entry[12] = stream.readShort();
				entry[13] = stream.readShort();
				group[j] = entry;
			}
			result[i] = group;
		}
		return result;
	}

	/**
	 * Same layout as readTriplets with five shorts per entry.
	 */
	private static short[][][] readQuintets(DataInputStream stream) throws Exception {
		short count;
		short[][][] result = new short[count = stream.readShort()][][];

		for (int i = 0; i < count; i++) {
			short groupCount;
			short[][] group = new short[groupCount = stream.readShort()][];
			for (int j = 0; j < groupCount; j++) {
				short[] entry;
				(entry = new short[5])[0] = stream.readShort();
				entry[1] = stream.readShort();
				entry[2] = stream.readShort();
				entry[3] = stream.readShort();
				entry[4] = stream.readShort();
				group[j] = entry;
			}
			result[i] = group;
		}
		return result;
	}

	/**
	 * One level only: a row count, then for each row a short whose double is the number of signed
	 * bytes that follow, each widened to a short; e.g. 3 reads 6 bytes. A row with count 0 leaves
	 * its slot null, since the row is stored inside the byte loop.
	 */
	private static short[][] readByteShorts(DataInputStream stream) throws Exception {
		short count;
		short[][] result = new short[count = stream.readShort()][];
		for (int i = 0; i < count; i++) {
			int length;
			short[] row = new short[length = stream.readShort() << 1];

			for (int j = 0; j < length; j++) {
				row[j] = ((short) stream.readByte());

				result[i] = row;
			}
		}
		return result;
	}

	/**
	 * Same layout as readTriplets, printing an empty line before each entry.
	 */
	private static short[][][] readTripletsLogged(DataInputStream stream) throws Exception {
		short count;
		short[][][] result = new short[count = stream.readShort()][][];
		for (int i = 0; i < count; i++) {
			short groupCount;
			short[][] group = new short[groupCount = stream.readShort()][];
			for (int j = 0; j < groupCount; j++) {
				System.out.println("");
				short[] entry;
				(entry = new short[3])[0] = stream.readShort();
				entry[1] = stream.readShort();
				entry[2] = stream.readShort();
				group[j] = entry;
			}
			result[i] = group;
		}
		return result;
	}
}
