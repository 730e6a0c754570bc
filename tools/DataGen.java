/*
 * Writes the game's data files into src/main/resources from the readable tables below:
 * bin/data.bin (GameData, Stage), bin/map.bin (TileMap), bin/animation.bin (AnimationLoader) and
 * the placeholder PNGs. The formats are described in the comments of those classes.
 * Run from the project root: java tools/DataGen.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds every output in memory with DataOutputStream, so all shorts and ints go out big-endian,
 * and writes each file in one piece at the end; the static tables are the only input and main is
 * the only entry point.
 */
public class DataGen {
	/**
	 * This path is relative to the working directory, which is why the generator must run from the
	 * project root; binaries go under bin/ and the PNGs sit directly in this folder.
	 */
	static final String OUT = "src/main/resources/";

	// ---- actor types: type index -> class id (1 player, 8 gold, 7 item, 9 breakable,
	// 3 camera region, 4 monster, 10 script event, 103 scene actor)
	static final short[] KINDS = { 1, 8, 7, 9, 3, 4, 10, 103 };

	// ---- records: type, animation, flags, action, width, height, layer, facing, x, y,
	// rect x1, y1, x2, y2, 0, params...   (flags: 2 forced only, 4 always active, 8 drawn, 16 saved)
	static final int[][] MAP0_ACTORS = {
		/* 0 player      */ { 0, 0, 12, 0, 14, 30, 5, 1, 40, 224, 0, 0, 1024, 256, 0 },
		/* 1 gold 25     */ { 1, 1, 28, 0, 10, 10, 3, 1, 110, 224, 100, 200, 120, 224, 0, 25 },
		/* 2 gold 50     */ { 1, 1, 28, 0, 10, 10, 3, 1, 190, 160, 180, 140, 200, 160, 0, 50 },
		/* 3 potion +30  */ { 2, 2, 8, 0, 10, 12, 3, 1, 150, 224, 140, 200, 160, 224, 0, 0, 30 },
		/* 4 attack +5   */ { 2, 3, 8, 0, 10, 12, 3, 1, 260, 224, 250, 200, 270, 224, 0, 1, 5 },
		/* 5 defence +1  */ { 2, 4, 8, 0, 10, 12, 3, 1, 290, 224, 280, 200, 300, 224, 0, 2, 1 },
		/* 6 breakable   */ { 3, 5, 8, 0, 16, 16, 3, 1, 400, 224, 390, 200, 410, 224, 0 },
		/* 7 camera region: params 4 holds the camera, 5 links, 6.. the linked monsters */
							{ 4, -1, 0, 0, 0, 0, -1, 1, 736, 256, 448, 0, 1024, 256, 0, 0, 0, 0, 0, 1, 1, 8, 9, -1, -1 },
		/* 8 monster     */ { 5, 6, 28, 1, 16, 24, 4, -1, 560, 224, 480, 0, 640, 256, 0, 30, 12, 0, 1 },
		/* 9 monster     */ { 5, 6, 28, 1, 16, 24, 4, 1, 640, 224, 580, 0, 700, 256, 0, 30, 12, 0, 1 },
		/* 10 talker     */ { 6, 7, 8, 0, 16, 30, 4, -1, 760, 224, 740, 190, 780, 224, 0, 0 },
		/* 11 save point */ { 6, 8, 8, 0, 16, 24, 2, 1, 840, 224, 820, 190, 860, 224, 0, 1 },
		/* 12 door       */ { 6, 9, 8, 0, 24, 32, 2, 1, 1000, 224, 980, 190, 1020, 224, 0, 2 },
		/* 13 scene actor, type 2 (camera free) */ { 7, -1, 2, 0, 0, 0, -1, 1, 760, 224, 740, 190, 780, 224, 0, 2 },
		/* 14 scene actor, type 0 (skippable)   */ { 7, -1, 2, 0, 0, 0, -1, 1, 760, 224, 740, 190, 780, 224, 0, 0 },
	};
	/**
	 * Uses the same record layout as MAP0_ACTORS, with the player first; its 0..640 by 0..256
	 * rectangle equals the 40 × 16 tile map at 16 pixels a tile, as 1024 does for the 64-column
	 * first map.
	 */
	static final int[][] MAP1_ACTORS = {
		/* 0 player      */ { 0, 0, 12, 0, 14, 30, 5, 1, 64, 224, 0, 0, 640, 256, 0 },
		/* 1 door back   */ { 6, 9, 8, 0, 24, 32, 2, 1, 24, 224, 4, 190, 44, 224, 0, 0 },
		/* 2 gold 10     */ { 1, 1, 28, 0, 10, 10, 3, 1, 300, 224, 290, 200, 310, 224, 0, 10 },
	};

	// ---- scenes: steps, member ids, per member {action (-1 keeps), dx, dy} per step
	static int[][] rep(int times, int... step) {
		// Every row is the same step array, not a copy, which is harmless because the rows are
		// only read when flattened; rep(2, 2, 0, -8) gives {{2,0,-8},{2,0,-8}}.
		int[][] steps = new int[times][];
		for (int i = 0; i < times; i++) steps[i] = step;
		return steps;
	}
	static int[] steps(int[][]... parts) {
		// Flattens parts, then steps, then values in order, so a member's bytes are its steps back
		// to back, three values each; scene 0's talker has 5 + 5 + 1 = 11 steps, 33 values,
		// matching the scene's step count of 11.
		List<Integer> out = new ArrayList<>();
		for (int[][] part : parts) for (int[] step : part) for (int v : step) out.add(v);
		return out.stream().mapToInt(Integer::intValue).toArray();
	}
	/**
	 * Each scene is {step count, member actor ids, one flattened step array per member}; nothing
	 * checks that each member holds step count × 3 values, so scene 1's two members are both built
	 * to 31 steps (6 × 2 + 19, and 31).
	 */
	static final Object[][] MAP0_SCENES = {
		// scene 0: the talker walks right and back
		{ 11, new int[] { 10 }, new int[][] { steps(rep(5, 1, 6, 0), rep(5, 1, -6, 0), rep(1, 0, 0, 0)) } },
		// scene 1 (skippable): the talker hops three times beside the player
		{ 31, new int[] { 10, 0 }, new int[][] {
			steps(rep(2, 2, 0, -8), rep(2, 2, 0, 8), rep(2, 2, 0, -8), rep(2, 2, 0, 8),
				  rep(2, 2, 0, -8), rep(2, 2, 0, 8), rep(19, 0, 0, 0)),
			steps(rep(31, 0, 0, 0)) } },
	};

	// ---- scripts: {conditions {var, value}...}, commands
	// 0 end; 1 dialog mode, speaker, text, portrait action, style; 2 choice option;
	// 3 jump option, answer, command; 4 pan actor, speed; 5 scene index, actor; 6 walk actor, x;
	// 7 action actor, action; 8 flash frames; 9 set variable, value; 10 save; 11 map id, x, y, facing
	static final int[][][] MAP0_SCRIPTS = {
		{ {}, { 1, 0, 10, 0, 0, 0 }, { 2, 0 }, { 3, 0, 1, 16 }, { 4, 8, 6 }, { 4, 0, 6 }, { 6, 10, 44 },
		  { 7, 10, 1 }, { 6, 10, 47 }, { 8, 6 }, { 9, 0, 1 }, { 10 }, { 5, 0, 13 },
		  { 1, 1, 10, 1, 1, 1 }, { 2, 1 }, { 3, 1, 0, 18 }, { 5, 1, 14 },
		  { 1, 3, 10, 2, 0, 1 }, { 0 }, { 11, 1, 4, 14, 0 } },
		{ {}, { 10 }, { 1, 0, 11, 3, 0, 0 }, { 0 } },
		{ {}, { 11, 1, 4, 14, 0 } },
	};
	/**
	 * Holds one script with no conditions and a single command 11 (map 0, 60, 14, facing 1 by the
	 * legend above).
	 */
	static final int[][][] MAP1_SCRIPTS = {
		{ {}, { 11, 0, 60, 14, 1 } },
	};
	// Dialog texts. Signs: | line break, {cN} colour style N, {r} back to style 0, {aN} speaker action N.
	static final String[] MAP0_TEXTS = {
		"{a1}你好，勇者！|前面有{c2}两只怪物{r}出没，打倒它们镜头才会放开。",
		"{a0}按{c3}0键{r}可以跳过下一段表演。",
		"那就再见，祝你好运。",
		"记录点：游戏已{c2}保存{r}。",
	};
	/**
	 * An empty array still yields a text count of 0 in the map's script block.
	 */
	static final String[] MAP1_TEXTS = {};

	// ---- global part: variables' kinds (2: reset after each load), dialog styles {colour, font},
	// options {prompt, texts}
	static final byte[] VAR_KINDS = { 0, 0, 2, 2 };
	/**
	 * Each style is written as two raw bytes with no length, so every entry must hold exactly
	 * {colour, font}.
	 */
	static final byte[][] STYLES = { { 0, 0 }, { 1, 1 }, { 2, 1 }, { 3, 0 }, { 4, 2 } };
	/**
	 * Only the first entry, the prompt, goes through Sign; the answers are written as plain UTF
	 * strings, so marks in them would reach the file unchanged.
	 */
	static final String[][] OPTIONS = {
		{ "要我带你看看{c2}四周{r}吗？", "看看", "不用了" },
		{ "要去{c3}地下室{r}吗？", "去", "不去", "再想想", "问问别人" },
	};
	/**
	 * Index 10 of ANIMATIONS, the dialog portrait, written into the data.bin header.
	 */
	static final int PORTRAIT = 10;

	public static void main(String[] args) throws IOException {
		// Creates src/main/resources/bin and any missing parents first, because FileOutputStream
		// and ImageIO do not create folders; the PNGs land in the parent, which this also creates.
		new File(OUT + "bin").mkdirs();
		// The four writers share no state beyond the static tables, so their order only decides
		// which file is written first.
		writeData();
		writeMaps();
		writeAnimations();
		writeImages();
	}

	// ---------------------------------------------------------------- data.bin
	static void writeData() throws IOException {
		// The whole of data.bin, header and map blocks alike, is built in this one stream;
		// head.size() is read below, before the offset table is written.
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(head);
		d.writeShort(KINDS.length);
		for (short k : KINDS) d.writeShort(k);
		// Two successive shorts both hold the animation count, 11 here.
		d.writeShort(ANIMATIONS.length);
		d.writeShort(ANIMATIONS.length);
		d.writeShort(PORTRAIT);
		d.writeShort(VAR_KINDS.length);
		d.write(VAR_KINDS);
		d.writeShort(STYLES.length);
		for (byte[] s : STYLES) d.write(s);
		d.writeShort(OPTIONS.length);
		for (String[] o : OPTIONS) {
			// Splits the prompt into plain text plus a short array of (index, type, value)
			// triples.
			Sign prompt = new Sign(o[0]);
			d.writeUTF(prompt.text);
			writeShorts(d, prompt.signs);
			// Writes the answer count as one byte, for example 4 for the second option.
			d.writeByte(o.length - 1);
			for (int i = 1; i < o.length; i++) d.writeUTF(o[i]);
		}
		// Map 0 gets flag byte 0 and its scenes; map 1 gets flag byte 2 and an empty scene list,
		// so its scene count is 0.
		byte[][] maps = { mapActors(MAP0_ACTORS, 0, MAP0_SCENES), mapActors(MAP1_ACTORS, 2, new Object[0][]) };
		byte[][] scripts = { mapScripts(MAP0_SCRIPTS, MAP0_TEXTS), mapScripts(MAP1_SCRIPTS, MAP1_TEXTS) };
		// Offsets are absolute positions in data.bin: the header written so far, plus the 2-byte
		// map count and two 4-byte ints per map still to come; with two maps the first actor block
		// starts at head.size() + 18.
		int offset = head.size() + 2 + 8 * maps.length;
		d.writeShort(maps.length);
		// For each map the table holds where its actor block starts and then where its script
		// block starts; adding each block's length gives the next start, which only holds because
		// the second loop writes the blocks in the same interleaved order.
		for (int i = 0; i < maps.length; i++) {
			d.writeInt(offset);
			offset += maps[i].length;
			d.writeInt(offset);
			offset += scripts[i].length;
		}
		for (int i = 0; i < maps.length; i++) {
			d.write(maps[i]);
			d.write(scripts[i]);
		}
		write("bin/data.bin", head.toByteArray());
	}

	/**
	 * Layout: flag byte, actor count, each record as its length in shorts followed by its values,
	 * then the scenes; writeShort and writeByte keep only the low 16 and 8 bits, so scene steps
	 * must fit a signed byte, like -8 or -6.
	 */
	static byte[] mapActors(int[][] actors, int flags, Object[][] scenes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeByte(flags);
		d.writeShort(actors.length);
		for (int[] record : actors) {
			// Records differ in length because of their params: the player has 15 values, a gold
			// record 16 and the camera region 25.
			d.writeShort(record.length);
			for (int v : record) d.writeShort(v);
		}
		d.writeShort(scenes.length);
		for (Object[] scene : scenes) {
			int[] members = (int[]) scene[1];
			int[][] bytes = (int[][]) scene[2];
			// The step count goes first, ahead of the member count and ids, then one
			// length-prefixed byte array per member in member order.
			d.writeShort((Integer) scene[0]);
			d.writeByte(members.length);
			for (int m : members) d.writeShort(m);
			for (int[] b : bytes) {
				d.writeShort(b.length);
				for (int v : b) d.writeByte(v);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Per script: condition pair count, the raw condition bytes, command count (length - 1, slot 0
	 * being conditions), then each command as length byte and values; MAP0's second script becomes
	 * 0, 3, 1 10, 6 1 0 11 3 0 0, 1 0.
	 */
	static byte[] mapScripts(int[][][] scripts, String[] texts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(scripts.length);
		for (int[][] script : scripts) {
			int[] conditions = script[0];
			d.writeByte(conditions.length / 2);
			for (int v : conditions) d.writeByte(v);
			d.writeByte(script.length - 1);
			for (int i = 1; i < script.length; i++) {
				d.writeByte(script[i].length);
				for (int v : script[i]) d.writeByte(v);
			}
		}
		// Each text goes through writeUTF, whose modified UTF-8 takes three bytes per Chinese
		// character and fails past 65535 bytes, followed by its triples.
		d.writeShort(texts.length);
		for (String t : texts) {
			Sign sign = new Sign(t);
			d.writeUTF(sign.text);
			writeShorts(d, sign.signs);
		}
		return out.toByteArray();
	}

	/**
	 * Strips the sign marks of a text into (character index, sign type, value) triples.
	 */
	static final class Sign {
		String text;
		short[] signs;

		/**
		 * Walks the text once, copying plain characters and turning each mark into a triple at the
		 * current plain length: '|' is type 0, {cN} type 2, {r} type 3, any other letter type 1,
		 * and only 'a' stores N + 1; MAP0's first text gives (0,1,2), (6,0,0), (9,2,2), (13,3,0).
		 */
		Sign(String marked) {
			StringBuilder plain = new StringBuilder();
			List<Short> list = new ArrayList<>();
			for (int i = 0; i < marked.length(); i++) {
				char c = marked.charAt(i);
				if (c == '|') {
					add(list, plain.length(), 0, 0);
				} else if (c == '{') {
					// A '{' with no later '}' makes indexOf return -1 and substring then throws;
					// an empty "{}" fails at charAt(0).
					int end = marked.indexOf('}', i);
					String mark = marked.substring(i + 1, end);
					// Only marks longer than one character carry a number, so {r} gets 0; a
					// non-numeric tail makes parseInt throw NumberFormatException.
					int value = mark.length() > 1 ? Integer.parseInt(mark.substring(1)) : 0;
					add(list, plain.length(), mark.charAt(0) == 'c' ? 2 : mark.charAt(0) == 'r' ? 3 : 1,
						mark.charAt(0) == 'a' ? value + 1 : value);
					// Jumps to the '}' so the loop's i++ resumes just after the mark, keeping the
					// mark out of the plain text.
					i = end;
				} else {
					plain.append(c);
				}
			}
			text = plain.toString();
			signs = new short[list.size()];
			for (int i = 0; i < signs.length; i++) signs[i] = list.get(i);
		}

		/**
		 * Each part of the triple is cast to short, so character indexes above 32767 would wrap.
		 */
		static void add(List<Short> list, int at, int type, int value) {
			list.add((short) at);
			list.add((short) type);
			list.add((short) value);
		}
	}

	/**
	 * The count is of shorts, not triples: MAP0's first text writes 12 for its four signs.
	 */
	static void writeShorts(DataOutputStream d, short[] values) throws IOException {
		d.writeShort(values.length);
		for (short v : values) d.writeShort(v);
	}

	// ---------------------------------------------------------------- map.bin
	// Tile frames of the map sheet: 0 grass, 1 earth, 2 platform, 3 stone, 4 bush.
	// Map rows: '.' empty, 'G' grass (solid), 'E' earth (solid), '=' platform, '#' stone (solid),
	// '*' bush (object layer, no collision).
	static final String[] MAP0 = {
		"................................................................",
		"................................................................",
		"................................................................",
		"................................................................",
		"................................................................",
		"................................................................",
		"................................................................",
		"................................................................",
		"................................................................",
		"................................................................",
		"..........=====..............................=====..............",
		"................................................................",
		"....................##..........................................",
		"........*...........##.........*..........................*.....",
		"GGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGG",
		"EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE",
	};
	static final String[] MAP1 = {
		"########################################",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#......................................#",
		"#..............======..................#",
		"#......................................#",
		"#.........................######.......#",
		"#......................................#",
		"#......................................#",
		"########################################",
		"########################################",
	};

	/**
	 * map.bin starts with the map count and one absolute int offset per map, 2 + 4 × 2 = 10 for
	 * the first, then the bodies back to back in that order; map 0 is unscaled, map 1 scaled.
	 */
	static void writeMaps() throws IOException {
		byte[][] maps = { map(MAP0, false), map(MAP1, true) };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(maps.length);
		int offset = 2 + 4 * maps.length;
		for (byte[] m : maps) {
			d.writeInt(offset);
			offset += m.length;
		}
		for (byte[] m : maps) d.write(m);
		write("bin/map.bin", out.toByteArray());
	}

	/**
	 * A map; scaled maps keep their tiles in the object layer, over the backdrop.
	 */
	static byte[] map(String[] rows, boolean scaled) throws IOException {
		// The width comes from the first row, and charAt below throws if a later row is shorter;
		// MAP0 gives 64 × 16 = 1024 cells per layer, MAP1 40 × 16 = 640.
		int cols = rows[0].length(), n = cols * rows.length;
		byte[] ground = new byte[n], objects = new byte[n], codes = new byte[n];
		// A character's position in this string is its tile id and also its frame in the tile
		// sheet: G 0, E 1, = 2, # 3, * 4; '.' gives -1, an empty cell.
		String ids = "GE=#*";
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < cols; c++) {
				char ch = rows[r].charAt(c);
				int id = ids.indexOf(ch), i = c + r * cols;
				// In an unscaled map bushes go to the object layer and every other tile to the
				// ground; in a scaled map every tile goes to the object layer and the ground is
				// all -1.
				ground[i] = (byte) (scaled || ch == '*' ? -1 : id);
				objects[i] = (byte) (scaled || ch == '*' ? id : -1);
				// Collision codes are 2 for platforms, 1 for every other tile in ids except
				// bushes, and 0 for '.', '*' and any unknown character.
				codes[i] = (byte) (ch == '=' ? 2 : id >= 0 && ch != '*' ? 1 : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		// The header is width and height in tiles, then a byte of 2, then the ground, object and
		// code layers, one byte per cell in row-major order.
		d.writeShort(cols);
		d.writeShort(rows.length);
		d.writeByte(2);
		d.write(ground);
		d.write(objects);
		d.write(codes);
		// These are five identity pairs: tile id n uses frame set n with transform 0, and frame
		// set n is frame n of sheet 0; the counts written are byte lengths, 10, not pair counts.
		byte[] attrs = { 0, 0, 1, 0, 2, 0, 3, 0, 4, 0 }; // id -> {frame set, transform}
		byte[] frames = { 0, 0, 0, 1, 0, 2, 0, 3, 0, 4 }; // frame set -> {sheet, frame}
		// The same attribute and frame tables are written twice in a row.
		for (int i = 0; i < 2; i++) {
			d.writeShort(attrs.length);
			d.write(attrs);
			d.writeShort(frames.length);
			d.write(frames);
		}
		// One sheet follows, holding the five 16 × 16 tile frames in ids order.
		d.writeByte(1);
		d.write(sheet(tileFrames()));
		return out.toByteArray();
	}

	/**
	 * Frames are palette index grids (row, column) started with box and painted over with fill;
	 * later fills win, so the platform's white top row replaces the first of its six dark brown
	 * rows.
	 */
	static int[][][] tileFrames() {
		int[][] grass = box(16, 16, 5), earth = box(16, 16, 5), platform = box(16, 16, 0), stone = box(16, 16, 8),
			bush = box(16, 16, 0);
		fill(grass, 0, 0, 16, 4, 3);
		fill(earth, 2, 3, 3, 2, 6);
		fill(earth, 10, 9, 3, 2, 6);
		fill(platform, 0, 0, 16, 6, 6);
		fill(platform, 0, 0, 16, 1, 1);
		fill(platform, 0, 6, 16, 10, 12);
		fill(stone, 0, 0, 16, 1, 1);
		fill(stone, 0, 0, 1, 16, 1);
		fill(bush, 2, 6, 12, 10, 3);
		fill(bush, 5, 3, 6, 4, 3);
		return new int[][][] { grass, earth, platform, stone, bush };
	}

	// ---------------------------------------------------------------- animation.bin
	// Palette of every sheet (ARGB 4444): 0 clear, 1 white, 2 black, 3 green, 4 blue, 5 brown,
	// 6 dark brown, 7 red, 8 grey, 9 yellow, 10 pink, 11 orange, 12 cyan, 13 skin, 14 dark blue, 15 purple
	static final int[] PALETTE = { 0x0000, 0xFFFF, 0xF000, 0xF3B3, 0xF35E, 0xFA63, 0xF631, 0xFE22, 0xF888,
		0xFFE2, 0xFF8C, 0xFF92, 0xF8FF, 0xFFCA, 0xF128, 0xF93C };

	/**
	 * One animation: its sheet's frames and its actions, each a list of {frame, duration}.
	 */
	static final class Anim {
		/**
		 * frames[frame][row][column] holds palette indices; actions[action][step] holds {frame
		 * index, duration}, with the frame index pointing into frames.
		 */
		int[][][] frames;
		int[][][] actions;

		Anim(int[][][] frames, int[][]... actions) {
			this.frames = frames;
			this.actions = actions;
		}
	}

	/**
	 * The position in this array is the animation id: actor records give it as their second value
	 * (the monsters use 6), PORTRAIT gives 10, and writeAnimations writes it as each step's sheet
	 * index, since each animation gets one sheet of its own.
	 */
	static final Anim[] ANIMATIONS = {
		/* 0 player  */ new Anim(player(), new int[][] { { 0, 3 } }, new int[][] { { 1, 2 }, { 2, 2 } },
			new int[][] { { 3, 3 } }, new int[][] { { 4, 3 } }, new int[][] { { 5, 3 } },
			new int[][] { { 6, 1 }, { 7, 2 }, { 6, 3 } }),
		/* 1 gold    */ new Anim(coin(), new int[][] { { 0, 3 }, { 1, 3 } }),
		/* 2 potion  */ new Anim(new int[][][] { item(10) }, new int[][] { { 0, 3 } }),
		/* 3 attack  */ new Anim(new int[][][] { item(11) }, new int[][] { { 0, 3 } }),
		/* 4 defence */ new Anim(new int[][][] { item(8) }, new int[][] { { 0, 3 } }),
		/* 5 crate   */ new Anim(crate(), new int[][] { { 0, 3 } }, new int[][] { { 0, 3 } }, new int[][] { { 0, 3 } },
			new int[][] { { 0, 3 } }, new int[][] { { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 2 } }),
		/* 6 monster */ new Anim(monster(), new int[][] { { 0, 3 } }, new int[][] { { 0, 2 }, { 1, 2 } },
			new int[][] { { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 2 } }),
		/* 7 talker  */ new Anim(talker(), new int[][] { { 0, 3 } }, new int[][] { { 1, 2 }, { 0, 2 }, { 1, 2 }, { 0, 2 } },
			new int[][] { { 1, 3 } }),
		/* 8 save    */ new Anim(savePoint(), new int[][] { { 0, 3 }, { 1, 3 } }),
		/* 9 door    */ new Anim(new int[][][] { door() }, new int[][] { { 0, 3 } }),
		/* 10 face   */ new Anim(portrait(), new int[][] { { 0, 3 } }, new int[][] { { 1, 3 } }),
	};
	// Animations each map loads.
	static final int[][] MAP_ANIMATIONS = { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, { 0, 1, 9, 10 } };

	/**
	 * animation.bin holds three parts: the per-map id lists, one length-prefixed body per
	 * animation with its actions, then one length-prefixed sheet per animation in the same order.
	 */
	static void writeAnimations() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(MAP_ANIMATIONS.length);
		for (int[] ids : MAP_ANIMATIONS) {
			// Each map's list is a count byte and one byte per animation id; map 1 loads only 0,
			// 1, 9 and 10.
			d.writeByte(ids.length);
			for (int id : ids) d.writeByte(id);
		}
		d.writeShort(ANIMATIONS.length);
		for (int a = 0; a < ANIMATIONS.length; a++) {
			Anim anim = ANIMATIONS[a];
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream b = new DataOutputStream(body);
			// Body layout: action count, then per action its step count, and per step a duration,
			// a constant 1, the sheet index, the frame index, x and y offsets as shorts, and a 0
			// byte.
			b.writeByte(anim.actions.length);
			for (int[][] action : anim.actions) {
				b.writeByte(action.length);
				for (int[] frame : action) {
					int[][] pixels = anim.frames[frame[0]];
					b.writeByte(frame[1]);
					b.writeByte(1);
					b.writeByte(a); // the animation's own sheet
					b.writeByte(frame[0]);
					// The offsets put the frame's anchor at the bottom centre: a 14 × 30 player
					// frame gets -7 and -30, a 34-wide attack frame -17 and -30; every width used
					// is even, so the division never rounds.
					b.writeShort(-pixels[0].length / 2);
					b.writeShort(-pixels.length);
					b.writeByte(0);
				}
			}
			// The body is built in its own stream so its size can be written before it, giving the
			// reader a length to skip by.
			d.writeInt(body.size());
			d.write(body.toByteArray());
		}
		// The sheet list follows ANIMATIONS order, which is what makes the sheet byte a, written
		// above, point at the animation's own sheet.
		d.writeShort(ANIMATIONS.length);
		for (Anim anim : ANIMATIONS) {
			byte[] sheet = sheet(anim.frames);
			d.writeInt(sheet.length);
			d.write(sheet);
		}
		write("bin/animation.bin", out.toByteArray());
	}

	/**
	 * A sheet in CompressedSprite.read's format: frames of palette indices, run-length coded.
	 */
	static byte[] sheet(int[][][] frames) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		// Layout: byte 0, frame count, each frame's width and height, byte 1, palette size 16,
		// byte 4, the 16 ARGB 4444 colours, frame count + 1 int offsets into the run data, then
		// the runs.
		d.writeByte(0);
		d.writeShort(frames.length);
		for (int[][] f : frames) {
			d.writeShort(f[0].length);
			d.writeShort(f.length);
		}
		d.writeByte(1);
		d.writeShort(PALETTE.length);
		d.writeByte(4);
		for (int c : PALETTE) d.writeShort(c);
		// Each run byte holds the run length minus one in the high nibble and the palette index in
		// the low nibble, so runs hold 1 to 16 pixels and indexes must stay within 0..15.
		ByteArrayOutputStream runs = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		for (int[][] f : frames) {
			offsets.add(runs.size());
			int last = -1, count = 0;
			// Runs continue across row ends and restart only per frame; the grass tile's 64 green
			// pixels become four bytes 0xF3 and its 192 brown ones twelve bytes 0xF5, sixteen
			// bytes in all.
			for (int[] row : f) {
				for (int v : row) {
					if (v == last && count < 16) {
						count++;
						continue;
					}
					// On a frame's first pixel count is 0, so the placeholder -1 in last is never
					// written.
					if (count > 0) runs.write((count - 1) << 4 | last);
					last = v;
					count = 1;
				}
			}
			runs.write((count - 1) << 4 | last);
		}
		// A final offset marks the end of the data, so frame k spans offsets k to k + 1.
		offsets.add(runs.size());
		for (int o : offsets) d.writeInt(o);
		d.write(runs.toByteArray());
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- pixel art (palette indices)
	static int[][] box(int w, int h, int colour) {
		int[][] p = new int[h][w];
		fill(p, 0, 0, w, h, colour);
		return p;
	}

	static void fill(int[][] p, int x, int y, int w, int h, int colour) {
		// The rectangle is clipped to the grid, so parts outside it are dropped rather than
		// throwing; the width is taken from row 0, so all rows must have that length.
		for (int r = Math.max(0, y); r < Math.min(p.length, y + h); r++)
			for (int c = Math.max(0, x); c < Math.min(p[0].length, x + w); c++) p[r][c] = colour;
	}

	/**
	 * A person 14 wide: head, body in colour, legs apart by stride.
	 */
	static int[][] person(int w, int h, int colour, int stride) {
		// Draws an 8 × 8 skin head at x 3, a black eye, a body from row 8 to h - 9, and two 3 × 8
		// dark blue legs at x 4 - stride and 7 + stride; stride 2 gives x 2 and 9, stride -1 gives
		// 5 and 6, which overlap.
		int[][] p = box(w, h, 0);
		fill(p, 3, 0, 8, 8, 13);
		fill(p, 8, 3, 2, 2, 2);
		fill(p, 1, 8, 12, h - 16, colour);
		fill(p, 4 - stride, h - 8, 3, 8, 14);
		fill(p, 7 + stride, h - 8, 3, 8, 14);
		return p;
	}

	/**
	 * The frame order matters because the action table in ANIMATIONS refers to it: 0 standing, 1
	 * and 2 the strides that action 1 alternates, then jump, crouch, slide, attack and swing.
	 */
	static int[][][] player() {
		int[][] jump = person(14, 30, 4, 0), crouch = box(14, 30, 0), slide = box(24, 30, 0), attack = box(34, 30, 0),
			swing = box(34, 30, 0);
		// Clears the legs and draws them tucked higher, at rows 20 to 25.
		fill(jump, 0, 22, 14, 8, 0);
		fill(jump, 3, 20, 8, 6, 14);
		fill(crouch, 3, 10, 8, 8, 13);
		fill(crouch, 1, 18, 12, 12, 4);
		fill(slide, 14, 18, 8, 8, 13);
		fill(slide, 0, 24, 20, 6, 4);
		int[][] body = person(14, 30, 4, 0);
		// Copies the 14-wide body into columns 10 to 23 of the 34-wide frame, so it stays centred
		// on column 17, where the -17 anchor puts the actor, and the weapon gets columns 24 to 33.
		for (int r = 0; r < 30; r++) System.arraycopy(body[r], 0, attack[r], 10, 14);
		for (int r = 0; r < 30; r++) System.arraycopy(body[r], 0, swing[r], 10, 14);
		fill(attack, 24, 8, 3, 8, 8);
		fill(swing, 24, 14, 10, 3, 1);
		return new int[][][] { person(14, 30, 4, 0), person(14, 30, 4, 2), person(14, 30, 4, -1), jump, crouch, slide,
			attack, swing };
	}

	static int[][][] coin() {
		int[][] a = box(10, 10, 0), b = box(10, 10, 0);
		fill(a, 2, 0, 6, 10, 9);
		fill(a, 0, 2, 10, 6, 9);
		fill(a, 4, 2, 2, 6, 11);
		fill(b, 3, 0, 4, 10, 9);
		return new int[][][] { a, b };
	}

	static int[][] item(int colour) {
		int[][] p = box(10, 12, 0);
		fill(p, 3, 0, 4, 3, 1);
		fill(p, 1, 3, 8, 9, colour);
		fill(p, 2, 5, 2, 4, 1);
		return p;
	}

	static int[][][] crate() {
		int[][][] f = new int[6][][];
		f[0] = box(16, 16, 5);
		fill(f[0], 0, 0, 16, 2, 6);
		fill(f[0], 0, 14, 16, 2, 6);
		fill(f[0], 7, 0, 2, 16, 6);
		for (int i = 1; i < 6; i++) {
			f[i] = box(16, 16, 0);
			// Frames 1 to 5 split the crate into two halves that narrow and sink as i grows: for i
			// = 5 the halves cover columns 0 to 2 and 13 to 15 of rows 10 to 15.
			int gap = i * 2;
			fill(f[i], 0, gap, 8 - i, 16 - gap, 5);
			fill(f[i], 8 + i, gap, 8 - i, 16 - gap, 5);
		}
		return f;
	}

	static int[][][] monster() {
		int[][][] f = new int[7][][];
		for (int i = 0; i < 2; i++) {
			f[i] = box(16, 24, 0);
			fill(f[i], 1, 4, 14, 16, 7);
			fill(f[i], 3, 0, 3, 5, 7);
			fill(f[i], 10, 0, 3, 5, 7);
			fill(f[i], 3, 8, 3, 3, 9);
			fill(f[i], 10, 8, 3, 3, 9);
			// Frame 1 moves both feet 2 pixels inward, from x 2 and 10 to x 4 and 8.
			fill(f[i], 2 + i * 2, 20, 4, 4, 6);
			fill(f[i], 10 - i * 2, 20, 4, 4, 6);
		}
		for (int i = 2; i < 7; i++) {
			f[i] = box(16, 24, 0);
			// The bottom-aligned body shrinks by 4 rows per frame, 20, 16, 12, 8, 4, alternating
			// red and purple.
			int h = 20 - (i - 2) * 4;
			fill(f[i], 1, 24 - h, 14, h, i % 2 == 0 ? 7 : 15);
		}
		return f;
	}

	static int[][][] talker() {
		int[][] wave = person(16, 30, 3, 0);
		// Adds a raised skin-coloured arm in columns 13 to 15, beyond the 14-wide figure drawn by
		// person.
		fill(wave, 13, 0, 3, 10, 13);
		return new int[][][] { person(16, 30, 3, 0), wave };
	}

	static int[][][] savePoint() {
		int[][] a = box(16, 24, 0), b = box(16, 24, 0);
		fill(a, 4, 0, 8, 24, 12);
		fill(a, 6, 2, 4, 20, 1);
		fill(b, 4, 0, 8, 24, 14);
		fill(b, 6, 2, 4, 20, 12);
		return new int[][][] { a, b };
	}

	static int[][] door() {
		int[][] p = box(24, 32, 6);
		fill(p, 2, 2, 20, 30, 2);
		fill(p, 16, 16, 3, 3, 9);
		return p;
	}

	static int[][][] portrait() {
		int[][] a = box(40, 48, 0);
		fill(a, 6, 4, 28, 34, 13);
		fill(a, 4, 0, 32, 8, 6);
		fill(a, 12, 16, 4, 4, 2);
		fill(a, 24, 16, 4, 4, 2);
		fill(a, 0, 38, 40, 10, 3);
		int[][] b = new int[48][];
		// Copies row by row so the two mouths drawn below stay in separate frames; shared row
		// arrays would give both frames both mouths.
		for (int r = 0; r < 48; r++) b[r] = a[r].clone();
		fill(a, 14, 28, 12, 2, 2);
		fill(b, 12, 27, 16, 2, 2);
		fill(b, 14, 29, 12, 2, 7);
		return new int[][][] { a, b };
	}

	// ---------------------------------------------------------------- PNG placeholders
	static void writeImages() throws IOException {
		BufferedImage logo = image(120, 60, 0x2050A0);
		Graphics2D g = logo.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(10, 25, 100, 10);
		g.setColor(new Color(0xFFCC00));
		g.fillOval(50, 8, 20, 20);
		png("logo", logo);
		BufferedImage menu = image(176, 205, 0x102040);
		g = menu.createGraphics();
		g.setColor(new Color(0x305080));
		g.fillRect(0, 120, 176, 85);
		g.setColor(new Color(0x6B4226));
		g.fillRect(0, 180, 176, 25);
		g.setColor(new Color(0xFFCC00));
		g.fillRect(38, 30, 100, 30);
		png("mainMenu", menu);
		BufferedImage sound = image(176, 205, 0x000000);
		g = sound.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(68, 80, 20, 40);
		g.fillPolygon(new int[] { 88, 110, 110, 88 }, new int[] { 80, 60, 140, 120 }, 4);
		png("needSound", sound);
		// ARGB images start fully transparent, so only the painted parts of border, digits and
		// coin are opaque, unlike the RGB images from image().
		BufferedImage border = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		g = border.createGraphics();
		g.setColor(new Color(0xFFCC00));
		g.fillRect(0, 0, 8, 2);
		g.fillRect(0, 0, 2, 8);
		png("border", border);
		BufferedImage digits = new BufferedImage(70, 9, BufferedImage.TYPE_INT_ARGB);
		g = digits.createGraphics();
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 10));
		// Ten digits drawn 7 pixels apart fill the 70-pixel-wide strip exactly, with the baseline
		// at y 8 of its 9-pixel height.
		for (int i = 0; i < 10; i++) g.drawString(String.valueOf(i), i * 7, 8);
		png("num1", digits);
		BufferedImage coin = new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB);
		g = coin.createGraphics();
		g.setColor(new Color(0xFFDD22));
		g.fillOval(0, 0, 9, 9);
		png("num2", coin);
		BufferedImage wall = image(192, 400, 0x554444);
		g = wall.createGraphics();
		g.setColor(new Color(0x776655));
		// Each 16-pixel row alternately starts at -16 and 0, offsetting bricks by half of 32
		// pixels; each brick is 30 × 14 inside its cell, leaving 2-pixel joints.
		for (int y = 0; y < 400; y += 16)
			for (int x = (y / 16) % 2 * 16 - 16; x < 192; x += 32) g.fillRect(x + 1, y + 1, 30, 14);
		png("wall", wall);
	}

	/**
	 * TYPE_INT_RGB has no alpha, so these backgrounds are fully opaque.
	 */
	static BufferedImage image(int w, int h, int rgb) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		return image;
	}

	static void png(String name, BufferedImage image) throws IOException {
		// Files go straight into OUT, next to bin/, named after the given string with .png added.
		ImageIO.write(image, "png", new File(OUT + name + ".png"));
	}

	static void write(String name, byte[] bytes) throws IOException {
		// try-with-resources closes the stream even when the write fails, and an existing file is
		// replaced.
		try (FileOutputStream out = new FileOutputStream(OUT + name)) {
			out.write(bytes);
		}
	}
}
