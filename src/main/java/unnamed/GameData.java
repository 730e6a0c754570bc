package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The game's data from /bin/data.bin (big-endian, as DataInputStream reads it). b(), Stage.a(),
 * d() and e() read the global part in this order, one after another:
 * <pre>
 * b():       short typeCount, short kinds[typeCount]; short animationCount; short sheetCount;
 *            short portraitAnimation
 * Stage.a(): short varCount, byte kind[varCount]
 * d():       short styleCount, {byte colourIndex, byte fontIndex}[styleCount];
 *            short optionCount, per option: UTF prompt, short signLength, short signs[signLength],
 *            byte textCount, UTF texts[textCount]
 * e():       short mapCount, {int actorsOffset, int scriptsOffset}[mapCount] (offsets from the file start)
 * </pre>
 * Each map's actor part, read by a(mapId) at its actorsOffset:
 * <pre>
 * byte flags; short actorCount, per actor: short length, short record[length];
 * short sceneCount, per scene: short steps, byte memberCount, short memberIds[memberCount],
 *                   per member: short length, byte stepBytes[length]
 * </pre>
 * and its script part, read by Stage.a(mapId) at its scriptsOffset (see Stage).
 */
public final class GameData {
	/**
	 * Class id of each actor type.
	 */
	public static short[] kinds;
	/**
	 * Dialog styles {colour index, font index}.
	 */
	public static byte[][] I;
	/**
	 * Option prompts, their signs, their option texts and the option chosen last.
	 */
	public static String[] F;
	public static short[][] G;
	public static String[][] D;
	public static int[] H;
	/**
	 * Animation of the dialog portrait, -1 for none.
	 */
	public static short l;
	/**
	 * Number of animations.
	 */
	public static int c;
	public static Animation[] o;
	public static CompressedSprite[] p;
	/**
	 * Flags of the loaded map (bit 2 or 4: backdrop image).
	 */
	public static byte t;
	/**
	 * Actor ids of the map, their records one after another, and each id's record offset.
	 */
	public static int u;
	public static short[] v_2;
	public static int[] w_2;
	/**
	 * Scene count, steps, member counts, member ids and per-member step bytes.
	 */
	public static int x;
	public static int[] y;
	public static int[] z;
	public static short[][] A;
	public static byte[][][] B;
	/**
	 * Stream of the global part while b(), Stage.a(), d() and e() read it.
	 */
	static DataInputStream in;
	static int[] actorsOffsets;
	static int[] scriptsOffsets;

	/**
	 * Makes the one instance.
	 */
	public static GameData a() {
		return new GameData();
	}

	/**
	 * Opens /bin/data.bin at offset, or at its start for 0.
	 */
	static DataInputStream open(final int offset) throws Exception {
		final InputStream stream = GameData.class.getResourceAsStream("/bin/data.bin");
		final DataInputStream data = new DataInputStream(stream);
		data.skipBytes(offset);
		return data;
	}

	/**
	 * Reads the kinds, the animation count and the portrait.
	 */
	public final void b() {
		try {
			in = open(0);
			kinds = new short[in.readShort()];
			for (int index = 0; index < kinds.length; index++) {
				kinds[index] = in.readShort();
			}
			c = in.readShort();
			o = new Animation[c];
			p = new CompressedSprite[in.readShort()];
			l = in.readShort();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Reads the dialog styles and the options.
	 */
	public final void d() {
		try {
			I = new byte[in.readShort()][];
			for (int index = 0; index < I.length; index++) {
				I[index] = new byte[] { in.readByte(), in.readByte() };
			}
			final int count = in.readShort();
			F = new String[count];
			G = new short[count][];
			D = new String[count][];
			H = new int[count];
			for (int index = 0; index < count; index++) {
				F[index] = in.readUTF();
				G[index] = readShorts(in);
				D[index] = new String[in.readByte()];
				for (int text = 0; text < D[index].length; text++) {
					D[index][text] = in.readUTF();
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Reads where each map's parts start and closes the file.
	 */
	public final void e() {
		try {
			final int count = in.readShort();
			actorsOffsets = new int[count];
			scriptsOffsets = new int[count];
			for (int index = 0; index < count; index++) {
				actorsOffsets[index] = in.readInt();
				scriptsOffsets[index] = in.readInt();
			}
			in.close();
			in = null;
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Reads a short count and that many shorts.
	 */
	static short[] readShorts(final DataInputStream data) throws Exception {
		final short[] values = new short[data.readShort()];
		for (int index = 0; index < values.length; index++) {
			values[index] = data.readShort();
		}
		return values;
	}

	/**
	 * Loads the actors, scenes and flags of mapId and makes the canvas's per-id arrays.
	 */
	public final void a(final int mapId) {
		try {
			final DataInputStream data = open(actorsOffsets[mapId]);
			t = data.readByte();
			u = data.readShort();
			final short[][] records = new short[u][];
			w_2 = new int[u];
			int length = 0;
			for (int index = 0; index < u; index++) {
				records[index] = readShorts(data);
				w_2[index] = length;
				length += records[index].length;
			}
			v_2 = new short[length];
			for (int index = 0; index < u; index++) {
				System.arraycopy(records[index], 0, v_2, w_2[index], records[index].length);
			}
			x = data.readShort();
			y = new int[x];
			z = new int[x];
			A = new short[x][];
			B = new byte[x][][];
			for (int scene = 0; scene < x; scene++) {
				y[scene] = data.readShort();
				z[scene] = data.readByte();
				A[scene] = new short[z[scene]];
				B[scene] = new byte[z[scene]][];
				for (int member = 0; member < z[scene]; member++) {
					A[scene][member] = data.readShort();
				}
				for (int member = 0; member < z[scene]; member++) {
					B[scene][member] = new byte[data.readShort()];
					data.readFully(B[scene][member]);
				}
			}
			data.close();
			GameCanvas.actorActivated = new short[u];
			GameCanvas.actorMasks = new long[u];
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
}
