package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The game's data from /bin/data.bin (big-endian, as DataInputStream reads it). loadTypes(),
 * Stage.loadVariables(), loadStylesAndOptions() and loadMapOffsets() read the global part in this
 * order, one after another:
 * <pre>
 * loadTypes():            short typeCount, short kinds[typeCount]; short animationCount;
 *                         short sheetCount; short portraitAnimation
 * Stage.loadVariables():  short varCount, byte kind[varCount]
 * loadStylesAndOptions(): short styleCount, {byte colourIndex, byte fontIndex}[styleCount];
 *                         short optionCount, per option: UTF prompt, short signLength,
 *                         short signs[signLength], byte textCount, UTF texts[textCount]
 * loadMapOffsets():       short mapCount, {int actorsOffset, int scriptsOffset}[mapCount]
 *                         (offsets from the file start)
 * </pre>
 * Each map's actor part, read by loadMap(mapId) at its actorsOffset:
 * <pre>
 * byte flags; short actorCount, per actor: short length, short record[length];
 * short sceneCount, per scene: short steps, byte memberCount, short memberIds[memberCount],
 *                   per member: short length, byte stepBytes[length]
 * </pre>
 * and its script part, read by Stage.loadMap(mapId) at its scriptsOffset (see Stage).
 */
public final class GameData {
	/**
	 * Class id of each actor type.
	 */
	public static short[] kinds;
	/**
	 * Dialog styles {colour index, font index}.
	 */
	public static byte[][] dialogStyles;
	/**
	 * Option prompts, their signs, their option texts and the option chosen last.
	 */
	public static String[] optionPrompts;
	public static short[][] optionSigns;
	public static String[][] optionTexts;
	public static int[] chosenOptions;
	/**
	 * Animation of the dialog portrait, -1 for none.
	 */
	public static short portraitAnimation;
	/**
	 * Number of animations.
	 */
	public static int animationCount;
	public static Animation[] animations;
	public static CompressedSprite[] sheets;
	/**
	 * Flags of the loaded map (bit 2 or 4: backdrop image).
	 */
	public static byte mapFlags;
	/**
	 * Actor ids of the map, their records one after another, and each id's record offset.
	 */
	public static int actorCount;
	public static short[] records;
	public static int[] recordOffsets;
	/**
	 * Scene count, steps, member counts, member ids and per-member step bytes.
	 */
	public static int sceneCount;
	public static int[] sceneSteps;
	public static int[] sceneMemberCounts;
	public static short[][] sceneMemberIds;
	public static byte[][][] sceneStepBytes;
	/**
	 * Stream of the global part while loadTypes(), Stage.loadVariables(), loadStylesAndOptions()
	 * and loadMapOffsets() read it.
	 */
	static DataInputStream in;
	static int[] actorsOffsets;
	static int[] scriptsOffsets;

	/**
	 * Makes the one instance.
	 */
	public static GameData create() {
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
	public final void loadTypes() {
		try {
			in = open(0);
			kinds = new short[in.readShort()];
			for (int index = 0; index < kinds.length; index++) {
				kinds[index] = in.readShort();
			}
			animationCount = in.readShort();
			animations = new Animation[animationCount];
			sheets = new CompressedSprite[in.readShort()];
			portraitAnimation = in.readShort();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Reads the dialog styles and the options.
	 */
	public final void loadStylesAndOptions() {
		try {
			dialogStyles = new byte[in.readShort()][];
			for (int index = 0; index < dialogStyles.length; index++) {
				dialogStyles[index] = new byte[] { in.readByte(), in.readByte() };
			}
			final int count = in.readShort();
			optionPrompts = new String[count];
			optionSigns = new short[count][];
			optionTexts = new String[count][];
			chosenOptions = new int[count];
			for (int index = 0; index < count; index++) {
				optionPrompts[index] = in.readUTF();
				optionSigns[index] = readShorts(in);
				optionTexts[index] = new String[in.readByte()];
				for (int text = 0; text < optionTexts[index].length; text++) {
					optionTexts[index][text] = in.readUTF();
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Reads where each map's parts start and closes the file.
	 */
	public final void loadMapOffsets() {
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
	public final void loadMap(final int mapId) {
		try {
			final DataInputStream data = open(actorsOffsets[mapId]);
			mapFlags = data.readByte();
			actorCount = data.readShort();
			final short[][] actorRecords = new short[actorCount][];
			recordOffsets = new int[actorCount];
			int length = 0;
			for (int index = 0; index < actorCount; index++) {
				actorRecords[index] = readShorts(data);
				recordOffsets[index] = length;
				length += actorRecords[index].length;
			}
			records = new short[length];
			for (int index = 0; index < actorCount; index++) {
				System.arraycopy(actorRecords[index], 0, records, recordOffsets[index],
						actorRecords[index].length);
			}
			sceneCount = data.readShort();
			sceneSteps = new int[sceneCount];
			sceneMemberCounts = new int[sceneCount];
			sceneMemberIds = new short[sceneCount][];
			sceneStepBytes = new byte[sceneCount][][];
			for (int scene = 0; scene < sceneCount; scene++) {
				sceneSteps[scene] = data.readShort();
				sceneMemberCounts[scene] = data.readByte();
				sceneMemberIds[scene] = new short[sceneMemberCounts[scene]];
				sceneStepBytes[scene] = new byte[sceneMemberCounts[scene]][];
				for (int member = 0; member < sceneMemberCounts[scene]; member++) {
					sceneMemberIds[scene][member] = data.readShort();
				}
				for (int member = 0; member < sceneMemberCounts[scene]; member++) {
					sceneStepBytes[scene][member] = new byte[data.readShort()];
					data.readFully(sceneStepBytes[scene][member]);
				}
			}
			data.close();
			GameCanvas.actorActivated = new short[actorCount];
			GameCanvas.actorMasks = new long[actorCount];
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
}
