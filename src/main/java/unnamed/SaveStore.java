package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

/**
 * The save in RecordStore "EVIL_HUNTER2_GAME", record 1: int map id; int x, y (8.8); int facing;
 * short statCount, int stats[]; int gold; short varCount, int variables[], int extraVariables[];
 * short stateCount, per state: UTF key, short length, short values[length]
 * (GameCanvas.savedActorStates).
 */
public final class SaveStore {
	/**
	 * The player as read by load(name, id).
	 */
	public static Player savedPlayer;

	/**
	 * True when a save exists.
	 */
	public static boolean exists() {
		try {
			final RecordStore store = RecordStore.openRecordStore("EVIL_HUNTER2_GAME", false);
			final boolean exists = store.getNumRecords() > 0;
			store.closeRecordStore();
			return exists;
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * Writes the game into record id of store name; the loaded map's actor states go in first.
	 */
	public static void save(final String name, final int id) {
		try {
			if (GameData.records != null) {
				GameCanvas.saveActorsForMap(GameCanvas.currentMapId);
			}
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream data = new DataOutputStream(bytes);
			final Player player = GameCanvas.player;
			data.writeInt(GameCanvas.currentMapId);
			data.writeInt(player.posX);
			data.writeInt(player.posY);
			data.writeInt(player.facing);
			writeInts(data, player.stats);
			data.writeInt(player.gold);
			writeInts(data, Stage.variables);
			writeInts(data, Stage.extraVariables);
			data.writeShort(GameCanvas.savedActorStates.size());
			for (final Enumeration keys = GameCanvas.savedActorStates.keys(); keys.hasMoreElements();) {
				final String key = (String) keys.nextElement();
				final short[] values = (short[]) GameCanvas.savedActorStates.get(key);
				data.writeUTF(key);
				data.writeShort(values.length);
				for (int index = 0; index < values.length; index++) {
					data.writeShort(values[index]);
				}
			}
			final byte[] record = bytes.toByteArray();
			final RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() < id) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(id, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	private static void writeInts(final DataOutputStream data, final int[] values) throws Exception {
		data.writeShort(values.length);
		for (int index = 0; index < values.length; index++) {
			data.writeInt(values[index]);
		}
	}

	private static int[] readInts(final DataInputStream data) throws Exception {
		final int[] values = new int[data.readShort()];
		for (int index = 0; index < values.length; index++) {
			values[index] = data.readInt();
		}
		return values;
	}

	/**
	 * Reads record id of store name into b, the map id, the Stage variables and the actor states;
	 * false when there is none or it cannot be read.
	 */
	public static boolean load(final String name, final int id) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, false);
			final byte[] record = store.getRecord(id);
			store.closeRecordStore();
			final DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
			final Player saved = new Player();
			final int mapId = data.readInt();
			saved.posX = data.readInt();
			saved.posY = data.readInt();
			saved.facing = data.readInt();
			saved.stats = readInts(data);
			saved.gold = data.readInt();
			final int[] variables = readInts(data);
			final int[] second = readInts(data);
			final int count = data.readShort();
			final String[] keys = new String[count];
			final short[][] states = new short[count][];
			for (int index = 0; index < count; index++) {
				keys[index] = data.readUTF();
				states[index] = new short[data.readShort()];
				for (int value = 0; value < states[index].length; value++) {
					states[index][value] = data.readShort();
				}
			}
			System.arraycopy(variables, 0, Stage.variables, 0, variables.length);
			System.arraycopy(second, 0, Stage.extraVariables, 0, second.length);
			GameCanvas.savedActorStates.clear();
			for (int index = 0; index < count; index++) {
				GameCanvas.savedActorStates.put(keys[index], states[index]);
			}
			savedPlayer = saved;
			GameCanvas.currentMapId = mapId;
			return true;
		} catch (Exception error) {
			return false;
		}
	}
}
