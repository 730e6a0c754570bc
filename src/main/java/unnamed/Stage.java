package unnamed;

import java.io.DataInputStream;

/**
 * Scripts of the loaded map. An event of kind 10 starts one through Player.handleEvent; the stage
 * screen (16) then runs its commands with run() until one hands over to another screen, which
 * comes back to 16 when it is done. A map's script part of /bin/data.bin:
 * <pre>
 * short scriptCount, per script: byte conditionCount, {byte variable, byte value}[conditionCount],
 *                    byte commandCount, per command: byte length, byte command[length]
 * short textCount, per text: UTF text, short signLength, short signs[signLength]
 * </pre>
 * Commands (first byte, then its arguments; actor id 0 is the player, coordinates are in tiles):
 * 0 end; 1 dialog mode, speaker, text, portrait action, portrait side; 2 choice option;
 * 3 jump option, answer, command (option -1 jumps always); 4 camera pan to an active actor (else
 * the player), speed;
 * 5 scene index, scene actor (a scene of type 0 ends the script);
 * 6 walk actor, x; 7 action actor, action; 8 flash frames; 9 set variable, value; 10 save;
 * 11 change map map, x, y, facing.
 */
public final class Stage {
	/**
	 * True while the stage screen runs a script.
	 */
	public static boolean active;
	/**
	 * Global variables, a second set, and the kind of each (kind 2 is reset after each load).
	 */
	public static int[] variables;
	public static int[] extraVariables;
	public static byte[] variableKinds;
	/**
	 * The map's scripts (commands), their start conditions, dialog texts and their signs.
	 */
	public static byte[][][] scripts;
	public static byte[][][] conditions;
	public static String[] texts;
	public static short[][] textSigns;
	/**
	 * The event whose script runs, or null.
	 */
	public static Actor scriptEvent;
	/**
	 * Actors still walking and still acting for the script.
	 */
	public static int walkerCount;
	public static int actingCount;
	private static int script;
	private static int pc;

	/**
	 * Reads the global variables' kinds, after GameData.loadTypes().
	 */
	public static void loadVariables() {
		try {
			variableKinds = new byte[GameData.in.readShort()];
			GameData.in.readFully(variableKinds);
			variables = new int[variableKinds.length];
			extraVariables = new int[variableKinds.length];
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Loads the scripts and dialog texts of mapId.
	 */
	public static void loadMap(final int mapId) {
		try {
			final DataInputStream data = GameData.open(GameData.scriptsOffsets[mapId]);
			final int count = data.readShort();
			scripts = new byte[count][][];
			conditions = new byte[count][][];
			for (int index = 0; index < count; index++) {
				conditions[index] = new byte[data.readByte()][2];
				for (int cond = 0; cond < conditions[index].length; cond++) {
					data.readFully(conditions[index][cond]);
				}
				scripts[index] = new byte[data.readByte()][];
				for (int command = 0; command < scripts[index].length; command++) {
					scripts[index][command] = new byte[data.readByte()];
					data.readFully(scripts[index][command]);
				}
			}
			texts = new String[data.readShort()];
			textSigns = new short[texts.length][];
			for (int index = 0; index < texts.length; index++) {
				texts[index] = data.readUTF();
				textSigns[index] = GameData.readShorts(data);
			}
			data.close();
			// A script cut off by leaving the map (death, the main menu) does not go on.
			scriptEvent = null;
			NpcActor.scriptRunning = false;
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Starts script number of event when its conditions hold; true when it started.
	 */
	public static boolean start(final Actor event, final int number) {
		if (NpcActor.scriptRunning) {
			return false;
		}
		for (int cond = 0; cond < conditions[number].length; cond++) {
			if (variables[conditions[number][cond][0]] != conditions[number][cond][1]) {
				return false;
			}
		}
		scriptEvent = event;
		script = number;
		pc = 0;
		active = true;
		NpcActor.scriptRunning = true;
		GameCanvas.changeScreen(16);
		return true;
	}

	/**
	 * The active actor with id, or null.
	 */
	public static Actor activeActor(final int id) {
		if (GameCanvas.actorActivated[id] < 0) {
			return null;
		}
		return GameCanvas.actors[GameCanvas.actorActivated[id]];
	}

	/**
	 * True while actors still walk.
	 */
	public static boolean walkersPending() {
		return walkerCount > 0;
	}

	/**
	 * True while actors still act.
	 */
	public static boolean actorsPending() {
		return actingCount > 0;
	}

	/**
	 * Ends the script and returns to play.
	 */
	private static void end() {
		scriptEvent = null;
		NpcActor.scriptRunning = false;
		GameCanvas.changeScreen(4);
	}

	/**
	 * Runs commands until one hands over to another screen.
	 */
	public static void run() {
		active = true;
		if (scriptEvent == null) {
			end();
			return;
		}
		while (GameCanvas.screenId == 16) {
			if (walkersPending() || actorsPending()) {
				// Walkers and actors run on the play screen, which comes back here when they are done.
				scriptEvent.waitingForActors = true;
				GameCanvas.changeScreen(4);
				return;
			}
			scriptEvent.waitingForActors = false;
			if (pc >= scripts[script].length) {
				end();
				return;
			}
			final byte[] command = scripts[script][pc++];
			switch (command[0]) {
			case 1: {
				GameCanvas.dialogMode = command[1];
				GameCanvas.dialogId = command[2];
				GameCanvas.dialogTextIndex = command[3];
				GameCanvas.portraitAction = command[4];
				GameCanvas.portraitSide = command[5];
				GameCanvas.changeScreen(15);
				break;
			}
			case 2: {
				GameCanvas.dataIndex = command[1];
				GameCanvas.changeScreen(18);
				break;
			}
			case 3: {
				if (command[1] < 0 || GameData.chosenOptions[command[1]] == command[2]) {
					pc = command[3];
				}
				break;
			}
			case 4: {
				Actor target = activeActor(command[1]);
				if (target == null) {
					target = GameCanvas.player;
				}
				GameCanvas.targetX = target.posX;
				GameCanvas.targetY = target.posY - (target.height << 7);
				GameCanvas.moveSpeed = command[2] << 8;
				GameCanvas.changeScreen(17);
				break;
			}
			case 5: {
				GameCanvas.activeSceneIndex = command[1];
				GameCanvas.sceneActorIndex = command[2];
				GameCanvas.sceneActor = GameCanvas.getOrActivateActor(command[2]);
				GameCanvas.sceneStep = -1;
				// A scene that may be skipped (type 0) plays on the play screen, where key 0 skips it;
				// it ends the script.
				if (GameCanvas.sceneActor.getProperty(16399) == 0) {
					end();
				} else {
					GameCanvas.changeScreen(19);
				}
				break;
			}
			case 6: {
				final Actor walker = GameCanvas.getOrActivateActor(command[1]);
				walker.walkX = command[2] << 4;
				walker.walking = true;
				walkerCount++;
				break;
			}
			case 7: {
				final Actor actor = GameCanvas.getOrActivateActor(command[1]);
				actor.setAction(command[2]);
				actor.setPlayMode(1);
				actor.acting = true;
				actingCount++;
				break;
			}
			case 8: {
				GameCanvas.flashTimer = command[1];
				break;
			}
			case 9: {
				variables[command[1]] = command[2];
				break;
			}
			case 10: {
				SaveStore.save("EVIL_HUNTER2_GAME", 1);
				break;
			}
			case 11: {
				scriptEvent = null;
				NpcActor.scriptRunning = false;
				GameCanvas.startLoad(command[1], command[2] << 4, command[3] << 4, command[4], false);
				break;
			}
			default: {
				end();
				break;
			}
			}
		}
	}
}
