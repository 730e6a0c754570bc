/*
 * Runs a game on a 176x205 MIDP screen. One thread repaints about every 95 ms, and paint runs the
 * update for the current screenId; if that update did not switch screens, it then draws the same
 * screen. changeScreen is the only way to switch: it runs the exit hook of the old screen and then
 * the enter hook of the new one. Maps load on a second thread through numbered steps while the
 * loading screen counts to 100, and loadGameFromSave then rebuilds a 40-slot actor pool kept in
 * index-linked active and free lists. All state is static, so every method assumes one canvas and
 * one game at a time.
 */
package unnamed;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * initActorPool creates this object once and puts it in slot 0 of actors. The default branch
	 * of createActor leaves it in place rather than replacing it.
	 */
	public static Player player;
	/**
	 * Selects which update and paint pair paint() runs. Only changeScreen assigns it.
	 */
	public static int screenId;
	/**
	 * Screen that was active before the last changeScreen. Help, credits, quit-confirm cancel and
	 * finished scenes return to it.
	 */
	public static int previousScreenId;
	/**
	 * Graphics from the latest paint call, kept so that loadDialogData can read the font height
	 * outside paint.
	 */
	public static Graphics graphics;
	public static boolean isLoading = false;
	/**
	 * Every changeScreen resets this to 0. The logo counts it up to 20, and the credits screen
	 * uses it as the scroll offset.
	 */
	public static int frameCounter;
	public static GameConfig config;
	public static GameData gameData;
	public static MapRenderer mapRenderer;
	/**
	 * Background for either the logo or the main menu. The exit hooks null it, so only one image
	 * is held.
	 */
	private static Image screenImage;
	public static MenuPopup menuPopup;
	public static int menuY;
	public static String[] mainMenuItems;
	public static final String[] pauseMenuItems = { "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
	/**
	 * Cursor shared by the main menu and the pause menu. moveMenuCursor wraps it at both ends.
	 */
	public static int menuIndex;
	public static boolean showingNotice;
	public static String noSaveText;
	public static boolean showingConfirm;
	public static String overwriteWarningText;
	/**
	 * Only the loading thread advances this. A value of 100 means every load step has run.
	 */
	private static int loadStep;
	/**
	 * Percentage shown on the loading screen. It counts frames, not work, and loadGameFromSave
	 * waits until both this and loadStep reach 100.
	 */
	private static int loadProgress;
	/**
	 * Uses 8 fraction bits. For example, 1280 moves 5 whole units per step.
	 */
	public static int moveSpeed;
	public static int moveDx;
	public static int moveDy;
	public static int targetX;
	public static int targetY;
	/**
	 * Pan position for screen 17 in 8.8 fixed point. updateMove shifts it right by 8 before
	 * passing it to Camera.setCameraTarget.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Frames left in the screen 17 pan. When it reaches 0, the screen switches to 16.
	 */
	public static int moveSteps;
	/**
	 * Selects how loadGameFromSave builds the map. 0 comes from the new-game path, 1 from a
	 * successful SaveStore.load, and 2 from startLoad with the pending position.
	 */
	public static byte transitionMode;
	/**
	 * Actor id that resetGameState activates first. The static initialiser sets it to 0.
	 */
	private static int currentSlot;
	public static String[] textLines;
	/**
	 * Set by paintTextLines, so updateTextScroll always uses the page count from the previous
	 * frame.
	 */
	private static int textPageCount;
	public static int textScroll;
	public static Image needSoundImage;
	public static short dialogMode;
	public static short dialogId;
	public static short portraitSide;
	public static short portraitAction;
	/**
	 * Index into both Stage.texts (the text) and Stage.textSigns (its signs).
	 */
	public static short dialogTextIndex;
	public static Actor dialogActor;
	private static String dialogText;
	/**
	 * Flat triples of (character index, sign type, value), read by drawDialogText.
	 */
	private static short[] dialogSigns;
	/**
	 * Colour a dialog page starts in. updateDialog copies savedColor here so that a colour change
	 * carries over to the next page.
	 */
	private static int textColor;
	private static int savedColor;
	/**
	 * Half-open range of characters on the current page. When the line limit is hit, drawing
	 * lowers textEndChar, and that value becomes the start of the next page.
	 */
	private static int textStartChar;
	private static int textEndChar;
	/**
	 * Holds {0, left, top, width, height} of the text box. The text drawing code reads entries 1
	 * to 3.
	 */
	private static int[] dialogLayout;
	private static int[] optionLayout;
	/**
	 * Counts frames in dialog mode 2 without mask 16384. After 18 it is reset and the bit is
	 * injected.
	 */
	private static int flashCounter;
	public static int spawnIndex;
	private static int optionIndex;
	private static String[] optionTexts;
	private static String optionPrompt;
	public static byte dataIndex;
	private static short[] optionSigns;
	/**
	 * Number of option rows drawn at once; loadDialogData sets it to 2 or 3.
	 */
	private static byte optionVisibleCount;
	/**
	 * Total number of options, so optionScrollTop stays within 0 to optionMaxVisible -
	 * optionVisibleCount.
	 */
	private static byte optionMaxVisible;
	/**
	 * First option row drawn by drawOptionList.
	 */
	private static byte optionScrollTop;
	public static MenuPopup portrait;
	public static boolean inputLocked;
	/**
	 * Clearing this ends the loop in run, which then calls quitGame. paint also stops drawing.
	 */
	public static boolean running = true;
	private static int[] animationIds;
	private static int[] loadedAnimationIds;

	public static int previousMapId;

	public static int currentMapId;
	/**
	 * Next and previous slot links for actors. Each slot is in either the active list starting at
	 * activeHead or the free list starting at freeHead, and -1 ends a list.
	 */
	public static int[] actorNext;
	public static int[] actorPrev;
	public static int activeHead;
	public static int freeHead;
	/**
	 * Per-frame draw order. drawActorsSorted rebuilds it from the active list every time it is
	 * called.
	 */
	public static int[] drawNext;
	/**
	 * Next slot to visit. tickActors and updateActorsPhase read the next link into it before
	 * calling actor code, so the loop goes on even if the current slot is unlinked.
	 * drawActorsSorted reuses it as its own cursor.
	 */
	public static int drawCursor;
	/**
	 * For each actor id, the slot that holds it, or -1 when it is not active.
	 */
	public static short[] actorActivated;
	/**
	 * For each actor id, the cell mask of its rectangle from computeVisibilityMask. resetGameState
	 * sets it.
	 */
	public static long[] actorMasks;
	public static Actor[] actors;
	/**
	 * Class id that createActor uses when actorId is negative. setPendingClassId sets it, and
	 * createActor returns it to -1 after one use.
	 */
	public static int pendingClassId;
	/**
	 * Counts down once per renderWorld call; while it was above 0, the screen is filled with
	 * flashColor on every flashInterval-th value.
	 */
	public static int flashTimer;
	public static int flashInterval;
	public static int flashColor;
	/**
	 * Passed to mapRenderer.scrollTo and cleared after each world update. resetGameState sets it
	 * back to true.
	 */
	public static boolean needsRedraw;

	/**
	 * Scene index into GameData.sceneSteps and GameData.sceneMemberIds, or -1 when no scene is
	 * running.
	 */
	public static int activeSceneIndex;
	/**
	 * A value of -1 with activeSceneIndex set means the scene has not been entered yet; stepScene
	 * then calls enterScene.
	 */
	public static int sceneStep;
	public static int sceneTick;
	public static int sceneActorIndex;
	public static Actor sceneActor;
	/**
	 * Destination for transitionMode 2. startLoad stores it, and loadGameFromSave reads it after
	 * loading.
	 */
	private static int pendingX;
	private static int pendingY;
	private static int pendingFacing;
	private static boolean pendingToStage;
	/**
	 * Maps decimal strings of packSaveKey values to short arrays of saved fields. New Game clears
	 * it.
	 */
	public static Hashtable savedActorStates;
	/**
	 * Base border image plus three rotated copies, filled once by loadBorderImages.
	 */
	public static Image[] borderImages;
	public static Image[] numberImages;

	/**
	 * Loads data and enters screen 0 before the frame thread starts, so the first paint already
	 * has the logo. screenId starts at 0, so changeScreen(0) runs exitLogo and then enterLogo.
	 */
	public GameCanvas() {
		super.setFullScreenMode(true);
		GameCanvas.gameData.loadTypes();
		changeScreen(0);
		Stage.loadVariables();
		GameCanvas.gameData.loadStylesAndOptions();
		GameCanvas.gameData.loadMapOffsets();
		new Thread(this).start();
	}

	/**
	 * The exit hook runs before screenId changes, so hooks still see the old id. Calling this with
	 * the current id runs both hooks and reloads that screen's resources. Screens without a hook,
	 * such as 4 when returning from the pause screen, only change the id.
	 */
	public final static void changeScreen(final int newScreenId) {
		previousScreenId = screenId;
		// Resetting here means the logo timer and the credits scroll both start from 0 on entry.
		frameCounter = 0;

		switch (previousScreenId) {
		case 0: {
			exitLogo();
			break;
		}
		case 2: {
			exitMainMenu();
			break;
		}
		case 10: {
			clearTextLines();
			break;
		}
		case 3: {
			updateHud();
			break;
		}
		case 15: {
			unloadDialogData();
			break;
		}
		case 16: {
			exitStage();
			break;
		}
		case 18: {
			unloadDialog();
			break;
		}
		case 20: {
			runGc();
		}
		}

		screenId = newScreenId;

		switch (screenId) {
		case 0: {
			enterLogo();
			break;
		}
		case 2: {
			enterMainMenu();
			break;
		}
		case 9: {
			initControlsHelp();
			break;
		}
		case 10: {
			loadAboutText();
			break;
		}
		case 15: {
			loadDialog();
			break;
		}
		case 17: {
			startMoveTo();
			break;
		}
		case 18: {
			loadDialogData();
			break;
		}
		case 3: {
			enterLoading();
			break;
		}
		case 4: {
			loadAnimations();
		}
		}

		// Set on every switch, whatever the two screens are.
		MapRenderer.hasLevel = true;
	}

	private static void enterLogo() {
		screenImage = Renderer.loadImage("logo");
	}

	private static void exitLogo() {
		screenImage = null;
	}

	/**
	 * 20 frames at about 95 ms each keep the logo up for roughly 1.9 seconds.
	 */
	private static void updateLogoTimer() {
		frameCounter++;

		if (frameCounter >= 20) {
			changeScreen(2);

			// enterMainMenu has just set menuIndex to 1. When SaveStore.exists() is false, the
			// cursor is moved back to the first item instead.
			if (!SaveStore.exists()) {
				menuIndex = 0;
			}
		}
	}

	private static void paintLogo(final Graphics graphics) {
		fillScreen(graphics, 16777215);

		if (GameCanvas.screenImage != null) {
			// Anchor 3 is HCENTER|VCENTER, and (88, 102) is the middle of the 176x205 screen.
			graphics.drawImage(GameCanvas.screenImage, 88, 102, 3);
		}
	}

	private static void enterMainMenu() {
		screenImage = Renderer.loadImage("mainMenu");
		menuIndex = 1;
	}

	private static void exitMainMenu() {
		screenImage = null;
	}

	private static void updateMainMenu() {
		moveMenuCursor(mainMenuItems.length);
		handleMainMenuInput(menuIndex);
	}

	private static void paintMainMenu(final Graphics graphics) {
		fillScreen(graphics, 0);

		if (screenImage != null) {
			graphics.drawImage(screenImage, 0, 0, 20);
		}

		// When menuPopup exists and its frame is 0, only the background is drawn.
		if (menuPopup != null && menuPopup.frame == 0) {
			return;
		}

		final Font savedFont = graphics.getFont();

		// Font.getFont(0, 1, 8) is the system face, bold, small. The previous font is restored
		// right after.
		graphics.setFont(Font.getFont(0, 1, 8));
		// Only the item under the cursor is drawn, at (88, menuY); moveMenuCursor cycles through
		// the five items in place.
		Renderer
				.drawText(graphics, mainMenuItems[menuIndex], 88, menuY, 17, 16764672,
						9262607);
		graphics.setFont(savedFont);

		// The notice and the overwrite confirm are drawn over the menu. handleMainMenuInput gives
		// them all input while they are shown.
		if (showingNotice) {
			Renderer.drawMessageBox(graphics, noSaveText, null, null, 240895, 0);
		}

		if (showingConfirm) {
			Renderer.drawMessageBox(graphics, overwriteWarningText, "\u786e\u5b9a", "\u53d6\u6d88",
					240895, 0);
		}
	}

	/**
	 * Wraps at both ends. With itemCount 5, mask 5 moves index 0 to 4 and mask 10 moves index 4 to
	 * 0. Only the mask 5 branch returns true.
	 */
	public final static boolean moveMenuCursor(final int itemCount) {
		if (KeyInput.wasPressed(5)) {
			menuIndex = (menuIndex == 0) ? (itemCount - 1) : (--menuIndex);
			return true;
		}

		if (KeyInput.wasPressed(10)) {
			menuIndex = (menuIndex == itemCount - 1) ? 0 : (++menuIndex);
		}

		return false;
	}

	/**
	 * 24576 is 16384|8192 and 36864 is 32768|4096; these masks are used for confirm and cancel
	 * throughout the class. While the notice or the confirm is up, the item switch below is not
	 * reached.
	 */
	public final static void handleMainMenuInput(final int itemIndex) {
		if (showingNotice) {
			if (KeyInput.anyPressed()) {
				showingNotice = false;
			}
		} else if (showingConfirm) {
			// Confirming takes the same new-game path as item 0 when SaveStore.exists() is false:
			// saved states are cleared and map 0 loads with mode 0.
			if (KeyInput.wasPressed(24576)) {
				clearSavedStates();
				transitionMode = 0;
				setCurrentMap(0);
				showingConfirm = false;
			} else if (KeyInput.wasPressed(36864)) {
				showingConfirm = false;
			}
		} else if (KeyInput.wasPressed(24576)) {
			// Items 0 to 4 start a new game, continue, open help (screen 9), open about (screen
			// 10) and open the quit confirm (screen 8).
			switch (itemIndex) {
			case -1: {
				changeScreen(21);
				break;
			}
			case 0: {
				if (SaveStore.exists()) {
					showingConfirm = true;
				} else {
					clearSavedStates();
					transitionMode = 0;
					setCurrentMap(0);
				}
				break;
			}
			case 1: {
				// Continue loads currentMapId as it stands after SaveStore.load returns true.
				// Otherwise the notice is shown and nothing loads.
				if (SaveStore.load("EVIL_HUNTER2_GAME", 1)) {
					transitionMode = 1;
					setCurrentMap(currentMapId);
				} else {
					showingNotice = true;
				}
				break;
			}
			case 2: {
				changeScreen(9);
				break;
			}
			case 3: {
				changeScreen(10);
				break;
			}
			case 4: {
				changeScreen(8);
			}
			}
		}
	}

	/**
	 * Handles input for the quit confirm on screen 8. Confirming clears running, which ends run's
	 * loop; if the confirm was opened from the pause screen (7), the level is released first.
	 * Cancelling returns to the screen that opened it.
	 */
	private static void updateDialogInput() {
		if (KeyInput.wasPressed(24576)) {
			if (previousScreenId == 7) {
				unloadLevel(true);
			}

			running = false;
		} else if (KeyInput.wasPressed(36864)) {
			changeScreen(previousScreenId);
		}
	}

	private static void paintQuitConfirm(final Graphics graphics) {
		fillScreen(graphics, 0);
		Renderer.drawText(graphics, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", 88, 102, 33,
				240895, -1);
		drawFrameBands(graphics, 20);
		drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", 240895, 0);
	}

	/**
	 * Resets the clip to the full screen first, because earlier drawing may have narrowed it. The
	 * first text is drawn at x 176 and the second at x 0, both TextStyle.lineHeight + 2 above the
	 * bottom edge; a null text skips that side.
	 */
	public final static void drawSoftKeys(final Graphics graphics,
			final String rightText, final String leftText, final int textColor,
			final int shadowColor) {
		graphics.setClip(0, 0, 176, 205);

		if (rightText != null) {
			Renderer.drawText(graphics, rightText, 176, 205 - TextStyle.lineHeight - 2, 24,
					textColor, shadowColor);
		}

		if (leftText != null) {
			Renderer.drawText(graphics, leftText, 0, 205 - TextStyle.lineHeight - 2, 20,
					textColor, shadowColor);
		}
	}

	/**
	 * Restores the full-screen clip afterwards, so later drawing is not limited to the band.
	 */
	public final static void fillBand(final Graphics graphics, final int color,
			final int top, final int height) {
		graphics.setClip(0, top, 176, height);
		graphics.setColor(color);
		graphics.fillRect(0, top, 176, height);
		graphics.setClip(0, 0, 176, 205);
	}

	/**
	 * Fills black bands of bandHeight at the top and bottom. It then draws three one-pixel lines
	 * just below the top band, and the same three colours in reverse order from row 205 -
	 * bandHeight upwards. For example, with bandHeight 20 the lines are at rows 20, 21, 22 and
	 * 185, 184, 183.
	 */
	public final static void drawFrameBands(final Graphics graphics,
			final int bandHeight) {
		fillBand(graphics, 0, 0, bandHeight);
		graphics.setColor(11387335);
		graphics.drawLine(0, bandHeight + 2, 176, bandHeight + 2);
		graphics.setColor(12897486);
		graphics.drawLine(0, bandHeight + 1, 176, bandHeight + 1);
		graphics.setColor(14279397);
		graphics.drawLine(0, bandHeight, 176, bandHeight);
		fillBand(graphics, 0, 205 - bandHeight, bandHeight);
		graphics.setColor(11387335);
		graphics.drawLine(0, 205 - bandHeight, 176, 205 - bandHeight);
		graphics.setColor(12897486);
		graphics.drawLine(0, 205 - bandHeight - 1, 176, 205 - bandHeight - 1);
		graphics.setColor(14279397);
		graphics.drawLine(0, 205 - bandHeight - 2, 176, 205 - bandHeight - 2);
	}

	/**
	 * Runs every load step on its own thread while the UI thread keeps painting the loading
	 * screen.
	 */
	private static void startLoadingThread() {
		new Thread() {
			public final void run() {
				try {
					while (GameCanvas.getLoadStep() < 100) {
						GameCanvas.stepLoad();
					}
				} catch (Exception error) {
					error.printStackTrace();
					return;
				}
			}
		}.start();
	}

	/**
	 * Starts the screen 17 pan from the current view towards targetX and targetY, all in 8.8 fixed
	 * point.
	 */
	private static void startMoveTo() {
		// Camera.cameraX and Camera.cameraY are offset by half of the 176x205 screen, then shifted
		// left by 8 to match the fixed-point targets.
		scrollX = (Camera.cameraX + 88) << 8;
		scrollY = (Camera.cameraY + 102) << 8;

		// Renderer.speedX and Renderer.speedY split moveSpeed into the per-step x and y parts
		// using the value Renderer.angleOf returns for the offset.
		if (moveSpeed <= 0) {
			moveSpeed = 1280;
		}

		final int angle = Renderer.angleOf(targetX - scrollX, targetY - scrollY);
		moveDx = Renderer.speedX(moveSpeed, angle);
		moveDy = Renderer.speedY(moveSpeed, angle);

		// Steps are the whole-unit result of Renderer.distance on the two absolute differences,
		// divided by whole units per step. For example, a result of 100 with speed 1280 (5 per
		// step) gives 20 frames.
		moveSteps = (Renderer.distance(Math.abs(scrollX - targetX) >> 8,
				Math.abs(scrollY - targetY) >> 8))
				/ (moveSpeed >> 8);
	}

	/**
	 * Each frame moves by one step, passes the whole-unit position to Camera.setCameraTarget and
	 * runs the actor update. When moveSteps reaches 0, the screen hands over to 16.
	 */
	private void updateMove() {
		if (moveSteps == 0) {
			changeScreen(16);
		} else {
			moveSteps--;
			scrollX += moveDx;
			scrollY += moveDy;
			Camera.setCameraTarget(scrollX >> 8, scrollY >> 8);
			updateActors();
		}
	}

	private void paintMove(final Graphics graphics) {
		paintWorld(graphics);
	}

	/**
	 * Rebuilds the actor pool and its links, marks every actor id inactive with its rectangle's
	 * cell mask, activates actor id currentSlot, then runs one activation pass. It reads
	 * mapRenderer, which load step 15 builds, so it only runs after loading.
	 */
	public final static void resetGameState() {
		initActorPool();
		initActorLinks();

		for (int index = 0; index < GameData.actorCount; index++) {
			actorActivated[index] = -1;
			// Actor.regionBuffer serves as a scratch rectangle. createActorRect overwrites its
			// first four entries for each id before the mask is computed.
			createActorRect(index, Actor.regionBuffer);
			actorMasks[index] = computeVisibilityMask(Actor.regionBuffer);
		}

		Actor.cameraFlags = 0;
		Camera.bounded = false;
		HudManager.reset();
		// freeHead is 0 at this point and slot 0 holds the player. Actor id currentSlot therefore
		// lands in the player's slot, unless its class id maps to Event or NpcActor.
		activateActor(currentSlot, true);
		player.firstUpdate();
		Stage.active = false;
		player.followCamera();
		Camera.updateCamera(false);
		Stage.actingCount = 0;
		Stage.walkerCount = 0;
		needsRedraw = true;
		HudManager.textTimer = 0;
		HudManager.barHeight = 0;
		KeyInput.clear();
		mapRenderer.scrollTo(Camera.cameraX, Camera.cameraY, needsRedraw);
		System.gc();
		// First activation pass, so actors in view exist and are linked before the first frame is
		// drawn.
		updateActorsPhase();
	}

	/**
	 * Finishes a load in one of three ways chosen by transitionMode. All three start from
	 * resetGameState and then restore the player, the camera and any saved actor fields for the
	 * new map. The method is called from updateLoading while screen 3 is showing.
	 */
	public final static void loadGameFromSave() {
		switch (transitionMode) {
		case 1: {
			resetGameState();
			player.copyFrom(SaveStore.savedPlayer);
			player.posX = SaveStore.savedPlayer.posX;
			player.posY = SaveStore.savedPlayer.posY;
			player.followCamera();
			Camera.updateCamera(false);
			restoreSavedStates(currentMapId);

			// updateActorsPhase, which runs inside resetGameState, can already have switched to
			// screen 16. The check keeps that screen, or 15 or 18, instead of replacing it with
			// screen 4.
			if (GameCanvas.screenId == 15 || GameCanvas.screenId == 16
					|| GameCanvas.screenId == 18) {
				break;
			}

			changeScreen(4);
			break;
		}
		case 2: {
			resetGameState();
			// Uses the position stored by startLoad. pendingFacing goes through player.facingFor
			// before player.setFacing.
			player.placeAt(pendingX, pendingY);
			player.setFacing(player.facingFor(pendingFacing));
			player.playAction(0, -1, true);
			updateActorsPhase();
			restoreSavedStates(currentMapId);
			player.followCamera();
			Camera.updateCamera(false);

			// pendingToStage sends the game straight to the stage screen (16) instead of play (4).
			if (pendingToStage) {
				changeScreen(16);
				break;
			}

			changeScreen(4);
			break;
		}
		case 0: {
			resetGameState();
			player.resetForNewGame();

			if (GameCanvas.screenId != 15 && GameCanvas.screenId != 16
					&& GameCanvas.screenId != 18) {
				changeScreen(4);
			}

			// A new game writes through SaveStore.save with the save record name and 1 immediately
			// after setup.
			SaveStore.save("EVIL_HUNTER2_GAME", 1);
		}
		}

		// In every mode, entries of Stage.variables whose Stage.variableKinds value is 2 are reset
		// to 0 after loading.
		for (int index = 0; index < Stage.variables.length; index++) {
			if (Stage.variableKinds[index] == 2) {
				Stage.variables[index] = 0;
			}
		}

		KeyInput.clear();
		Camera.updateCamera(false);
	}

	/**
	 * The counters are reset before the thread starts. Otherwise a loadStep left at 100 by the
	 * previous load would end the thread's loop at once.
	 */
	private static void enterLoading() {
		loadBorderImages();
		loadStep = 0;
		loadProgress = 0;
		startLoadingThread();
	}

	private static void updateHud() {
		HudManager.clearText();
	}

	/**
	 * Goes up by 1 per frame and is capped at 100, so the loading screen lasts at least 100
	 * frames, about 9.5 s. The map is built only once loadStep has also reached 100.
	 */
	private static void updateLoading() {
		loadProgress++;
		loadProgress = Math.min(100, loadProgress);

		if (loadProgress >= 100 && loadStep >= 100) {
			// Reset before loadGameFromSave so that a later load starts again from 0%.
			loadProgress = 0;
			loadGameFromSave();
		}
	}

	private static void paintLoading(final Graphics graphics) {
		fillScreen(graphics, 0);
		Renderer.drawText(graphics, "\u8f7d\u5165\u4e2d " + loadProgress + "%", 88, 175, 33,
				16764672, 9262607);
	}

	private static void paintLoadingScreen(final Graphics graphics) {
		paintLoading(graphics);
	}

	/**
	 * The text is built only when textLines is null. Leaving screen 10 nulls it, so help never
	 * shows the about text. textScroll resets on every entry.
	 */
	public final static void initControlsHelp() {
		if (textLines == null) {
			textLines = Renderer
					.wrapText("\u6309\u952e\u64cd\u4f5c|\u65b9\u5411\u952e\u4e0a(\u62162\u952e):\u8df3\u8dc3 \u7a7a\u4e2d\u65f6\u518d\u6b21\u6309\u4e0a\u952e\uff1a\u4e8c\u6bb5\u8df3 \u65b9\u5411\u952e\u4e0b(\u62168\u952e)\uff1a\u8e72\u4e0b \u8e72\u4e0b\u65f6\u6309\u5de6\u53f3\u952e\uff1a\u6ed1\u94f2 \u65b9\u5411\u952e\u5de6\u6216\u53f3(\u6216 4,6\u952e)\uff1a\u5411\u5de6\u6216\u5411\u53f3\u79fb\u52a8  \u65b9\u5411\u952e\u4e2d(\u62165\u952e):\u653b\u51fb \u7279\u6b8a\u952e1\u62163\uff1a\u659c\u65b9\u5411\u8df3\u8dc3\u83dc\u5355\u4e2d\u53f3\u8f6f\u952e\u786e\u5b9a\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de\uff0c\u6e38\u620f\u4e2d\u53f3\u8f6f\u952e\u7cfb\u7edf\u83dc\u5355\u3002",
							TextStyle.plainFont, 146);
		}

		textScroll = 0;
	}

	/**
	 * Mask 8 pages forward and mask 4 pages back. The upper limit uses textPageCount from the last
	 * paint, which is 0 before the first one.
	 */
	public final static void updateTextScroll() {
		if (KeyInput.wasPressed(36864)) {
			changeScreen(previousScreenId);
		}

		if (KeyInput.wasPressed(8)) {
			if (textScroll < textPageCount - 1) {
				textScroll++;
			}
		} else if (KeyInput.wasPressed(4) && textScroll > 0) {
			textScroll--;
		}
	}

	public final static void paintTextScreen(final Graphics graphics) {
		fillScreen(graphics, 0);
		paintTextLines(graphics);
		drawSoftKeys(graphics, "", TextStyle.softKeyTexts[1], 16764672, 0);
	}

	private static void paintTextLines(final Graphics graphics) {
		textPageCount = ((textLines.length - 1) / 7) + 1;

		// An out-of-range page is brought back into range by adding the page count and taking the
		// remainder: with 3 pages, -1 becomes 2 and 3 becomes 0.
		if (textScroll >= textPageCount || textScroll < 0) {
			textScroll = (textScroll + textPageCount) % textPageCount;
		}

		final int firstLine = textScroll * 7;

		for (int offset = 0; offset < 7 && (firstLine + offset) < textLines.length; offset++) {
			Renderer.drawText(graphics, textLines[firstLine + offset], 88,
					30 + ((TextStyle.lineHeight + 3) * offset), 33, 16764672, -1);
		}

		// The arrows show only when a page exists in that direction.
		if (textScroll != 0) {
			Renderer.drawText(graphics, "<<", 73, 180, 17, 16764672, -1);
		}

		if (textScroll != textPageCount - 1) {
			Renderer.drawText(graphics, ">>", 103, 180, 17, 16764672, -1);
		}
	}

	/**
	 * Replaces textLines with the about text. clearTextLines runs when screen 10 is left, which
	 * frees it.
	 */
	public final static void loadAboutText() {
		textLines = Renderer
				.wrapText("\u5173\u4e8e||\u793a\u4f8b-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546|010-00000000|www.publisher.example|support@publisher.example||",
						TextStyle.plainFont, 166);
	}

	public final static void clearTextLines() {
		textLines = null;
	}

	/**
	 * Adds 2 per frame, and paintCredits multiplies by 2, so the text rises 4 pixels per frame.
	 */
	public final static void scrollCredits() {
		frameCounter += 2;

		if (KeyInput.wasPressed(36864)) {
			changeScreen(previousScreenId);
		}
	}

	public final static void paintCredits(final Graphics graphics) {
		fillScreen(graphics, 0);

		if (textLines != null) {
			// Starts at y 205, the bottom edge, and moves up as frameCounter grows.
			Renderer.drawLines(textLines, 88, 205 - (frameCounter * 2), 16764672, -1, 33);
		}

		// Restarts once the text has moved textLines.length * 20 pixels past the top. For example,
		// 10 lines restart when frameCounter * 2 reaches 405, after about 101 frames.
		if (((frameCounter * 2) - 205) >= (textLines.length * 20)) {
			frameCounter = 0;
		}

		drawSoftKeys(graphics, "", TextStyle.softKeyTexts[1], 16764672, 0);
	}

	/**
	 * Item 0 resumes play (screen 4), item 1 opens help (screen 9, which returns here), and item 2
	 * releases the level and goes to the main menu. Mask 36864 also resumes.
	 */
	public final static void updatePauseMenu() {
		moveMenuCursor(pauseMenuItems.length);

		if (KeyInput.wasPressed(24576)) {
			switch (menuIndex) {
			case -1: {
				changeScreen(21);
				break;
			}
			case 0: {
				changeScreen(4);
				break;
			}
			case 1: {
				changeScreen(9);
				break;
			}
			case 2: {
				unloadLevel(true);
				changeScreen(2);
			}
			}
		} else if (KeyInput.wasPressed(36864)) {
			changeScreen(4);
		}
	}

	/**
	 * The item under the cursor is drawn a second time, in white on 10441728, over the normal row.
	 * Rows are TextStyle.lineHeight + 5 apart, starting at y 68.
	 */
	public final static void paintPauseMenu(final Graphics graphics) {
		renderWorld(graphics);
		graphics.setClip(0, 0, 176, 205);
		fillScreen(graphics, 0);

		for (int index = 0; index < pauseMenuItems.length; index++) {
			Renderer.drawText(graphics, pauseMenuItems[index], 88,
					68 + ((TextStyle.lineHeight + 5) * index), 17, 16764672, 9262607);
		}

		Renderer.drawText(graphics, pauseMenuItems[menuIndex], 88,
				68 + ((TextStyle.lineHeight + 5) * menuIndex), 17, 16777215, 10441728);
	}

	/**
	 * Any input that KeyInput.anyPressed() accepts returns to the main menu.
	 */
	private static void updateDeathScreen() {
		if (KeyInput.anyPressed()) {
			changeScreen(2);
		}
	}

	private static void paintDeathScreen(final Graphics graphics) {
		fillScreen(graphics, 0);
		Renderer.drawText(graphics, "\u4f60\u5df2\u7ecf\u6b7b\u4ea1\u3002", 88, 102, 33,
				16764672, 9262607);
		Renderer.drawText(graphics, "\u6309\u4efb\u610f\u952e\u8fd4\u56de\u83dc\u5355", 88,
				132, 33, 16764672, 9262607);
	}

	/**
	 * The image is loaded on first paint and kept. Screen 22 has no update step, so paint() only
	 * ever draws it.
	 */
	private static void paintNeedSound(final Graphics graphics) {
		fillScreen(graphics, 0);

		if (needSoundImage == null) {
			needSoundImage = Renderer.loadImage("needSound");
		}

		graphics.drawImage(needSoundImage, 0, 0, 0);
	}

	private static void loadAnimations() {
		AnimationLoader.buildFrames(GameData.sheets);
	}

	/**
	 * Runs one world update, sends a dead player to screen 23 after releasing the level, then lets
	 * checkSceneInput fast-forward a scene.
	 */
	private static void updateScene() {
		// Captured before the update, which may end the scene. The fast-forward then only applies
		// to a scene that was running at the start of this frame.
		final boolean wasActive = activeSceneIndex >= 0;
		updateActors();

		if (Player.dead) {
			unloadLevel(true);
			changeScreen(23);
			KeyInput.clear();
		}

		checkSceneInput(wasActive);
	}

	private static void updateGame() {
		// Mask 8192 opens the pause screen only while player.stats[0] is above 0. The world update
		// still runs this frame, but paint skips drawing screen 4.
		if (KeyInput.wasPressed(8192) && player.stats[0] > 0) {
			changeScreen(7);
		}

		updateScene();
	}

	/**
	 * The play screen: the world plus the label drawn at the right end of the bottom line.
	 */
	private static void paintSystemMenu(final Graphics graphics) {
		paintWorld(graphics);
		graphics.setClip(0, 0, 240, 320);
		Renderer.drawText(graphics, "\u7cfb\u7edf", 176, 205 - TextStyle.lineHeight - 2, 24, 16764672, -1);
	}

	/**
	 * Clears to black, runs HudManager.update(), draws the map, flash and actors, then draws the
	 * two HUD layers on top.
	 */
	public final static void paintWorld(final Graphics graphics) {
		fillScreen(graphics, 0);
		HudManager.update();
		renderWorld(graphics);
		HudManager.drawBoxes(graphics);
		HudManager.drawOverlay(graphics);
	}

	/**
	 * Screen 19 runs the activation pass and one scene step every frame. stepScene returns to the
	 * previous screen when the scene ends.
	 */
	private void updateFrame() {
		updateActorsPhase();
		stepScene();
		mapRenderer.scrollTo(Camera.cameraX, Camera.cameraY, needsRedraw);
		needsRedraw = false;
	}

	private void paintFrame(final Graphics graphics) {
		paintWorld(graphics);
	}

	/**
	 * Loads the prompt, its signs and the option texts for dataIndex, then builds the prompt box
	 * and the centred option box. With three or more options, three rows are visible at a time;
	 * otherwise two.
	 */
	private static void loadDialogData() {
		optionPrompt = GameData.optionPrompts[dataIndex];
		optionSigns = GameData.optionSigns[dataIndex];
		optionTexts = GameData.optionTexts[dataIndex];
		textStartChar = 0;
		textEndChar = optionPrompt.length();

		if (optionTexts.length >= 3) {
			setOptionRange((byte) 3, (byte) optionTexts.length);
		} else {
			setOptionRange((byte) 2, (byte) optionTexts.length);
		}

		final int dialogColor = 0;
		HudManager.dialogBox = HudManager.openBox(10, 129, 156, 66, 6,
				HudManager.boxColor, 3);
		GameCanvas.dialogLayout = new int[] { dialogColor, 10, 129, 156, 66 };
		final int optionFont = 0;
		// The option box fits three font lines plus 8, at least 41, plus 15. For example, a font
		// height of 12 gives 44 + 15 = 59, so boxY = 102 - 29 = 73.
		final int boxHeight = Math.max(
				(GameCanvas.graphics.getFont().getHeight() * 3) + 8, 41) + 15;
		final int boxY = 102 - (boxHeight / 2);
		HudManager.optionBox = HudManager.openBox(50, boxY, 76, boxHeight,
				6, HudManager.boxColor, 3);
		GameCanvas.optionLayout = new int[] { optionFont, 50, boxY, 76,
				boxHeight };
		KeyInput.clear();
	}

	/**
	 * Leaving screen 18 releases both HUD boxes that loadDialogData created.
	 */
	private static void unloadDialog() {
		KeyInput.clear();
		HudManager.dropBox(HudManager.dialogBox);
		HudManager.dropBox(HudManager.optionBox);
	}

	/**
	 * Always returns the selection and the scroll to the first option.
	 */
	private static void setOptionRange(final byte visibleCount,
			final byte maxVisible) {
		GameCanvas.optionVisibleCount = visibleCount;
		GameCanvas.optionMaxVisible = maxVisible;
		GameCanvas.optionIndex = 0;
		GameCanvas.optionScrollTop = 0;
	}

	/**
	 * Actors keep ticking every frame, but option input is read only once HudManager.boxesOpen is
	 * true. Each handled key is followed by KeyInput.clear().
	 */
	private static void updateOptions() {
		tickActors();

		if (!HudManager.boxesOpen) {
			return;
		}

		if (KeyInput.wasPressed(1)) {
			GameCanvas.optionIndex--;

			// Moving up scrolls back once the cursor is above the window.
			if (GameCanvas.optionIndex < GameCanvas.optionScrollTop) {
				GameCanvas.optionScrollTop--;
			}

			// Going up from the first option wraps to the last one and shows the bottom window.
			if (GameCanvas.optionIndex == -1) {
				GameCanvas.optionIndex = optionTexts.length - 1;
				GameCanvas.optionScrollTop = (byte) (GameCanvas.optionMaxVisible - GameCanvas.optionVisibleCount);
			}

			KeyInput.clear();
		} else if (KeyInput.wasPressed(2)) {
			GameCanvas.optionIndex++;

			// Moving down scrolls by one while the window has not reached the end. For example,
			// with 5 options and 3 rows, index 3 gives scrollTop 1, index 4 gives 2, and index 5
			// wraps both to 0.
			if (GameCanvas.optionIndex >= GameCanvas.optionVisibleCount
					&& GameCanvas.optionIndex <= GameCanvas.optionMaxVisible
					&& GameCanvas.optionScrollTop
							+ GameCanvas.optionVisibleCount < GameCanvas.optionMaxVisible) {
				GameCanvas.optionScrollTop++;
			}

			if (GameCanvas.optionIndex == optionTexts.length) {
				GameCanvas.optionIndex = 0;
				GameCanvas.optionScrollTop = 0;
			}

			KeyInput.clear();
		}

		// Mask 8 pages through the prompt. When the prompt is fully shown it goes back to the
		// start; otherwise it continues from textEndChar.
		if (KeyInput.wasPressed(8)) {
			if (GameCanvas.textEndChar == optionPrompt.length()) {
				GameCanvas.textStartChar = 0;
				GameCanvas.textEndChar = optionPrompt.length();
			} else {
				GameCanvas.textStartChar = GameCanvas.textEndChar;
				GameCanvas.textEndChar = optionPrompt.length();
			}

			KeyInput.clear();
		}

		// Mask 16384 stores the chosen index in GameData.chosenOptions for this dataIndex and
		// hands control to the stage screen.
		if (KeyInput.wasPressed(16384)) {
			GameData.chosenOptions[GameCanvas.dataIndex] = GameCanvas.optionIndex;
			changeScreen(16);
			KeyInput.clear();
		}
	}

	private static void paintOptions(final Graphics graphics) {
		paintWorld(graphics);

		if (HudManager.boxesOpen) {
			drawPromptText(graphics, optionPrompt, optionSigns, 4,
					dialogLayout, 65535);
			drawOptionList(graphics, optionLayout, 16777215, 0);
		}
	}

	/**
	 * Draws rows optionScrollTop to optionScrollTop + optionVisibleCount - 1, spaced
	 * TextStyle.lineHeight + 3 apart. The selected row uses 65535 instead of rowColor.
	 */
	private static void drawOptionList(final Graphics graphics,
			final int[] layout, final int rowColor, final int shadowColor) {
		final int left = layout[1];
		final int top = layout[2] + 3;
		final int width = layout[3];
		final int lineHeight = TextStyle.lineHeight + 3;

		for (int row = optionScrollTop; row < optionVisibleCount
				+ optionScrollTop; row++) {
			if (optionIndex == row) {
				TextRenderer.drawWrappedText(graphics, optionTexts[row], 0, left,
						top + (lineHeight * (row - optionScrollTop)), width,
						TextStyle.lineHeight + 5, 17, 65535, shadowColor);
			} else {
				TextRenderer.drawWrappedText(graphics, optionTexts[row], 0, left,
						top + (lineHeight * (row - optionScrollTop)), width,
						TextStyle.lineHeight + 5, 17, rowColor, shadowColor);
			}
		}
	}

	// Draws the text between textStartChar and textEndChar, applying the
	// inline signs (line break, color/font change, reset) stored as triples.
	private static void drawPromptText(final Graphics graphics,
			final String text, final short[] signs, final int maxLines,
			final int[] layout, final int shadowColor) {
		// Text starts at the box's left edge and 3 pixels below its top.
		int left = layout[1];
		int top = layout[2] + 3;

		int lineCount = 0;
		graphics.setColor(textColor);
		graphics.setFont(TextStyle.plainFont);

		// textEndChar is read again on every pass, so lowering it inside the loop ends the page.
		for (int charIndex = textStartChar; charIndex < textEndChar; charIndex++) {
			int forceBreak = 0;
			int signPos = 0;

			// Only the first triple whose character index matches is applied, because of the break
			// after the switch.
			for (int signIndex = 0; signIndex < signs.length / 3; signIndex++) {
				if (charIndex == signs[signPos + 0]) {
					switch (signs[signPos + 1]) {
					case 0: {
						forceBreak = 1;
						break;
					}
					case 1: {
						break;
					}
					case 2: {
						final short signValue = signs[signPos + 2];
						graphics.setColor(getDialogColor(signValue));
						graphics.setFont(getDialogFont(signValue));
						break;
					}
					case 3: {
						graphics.setColor(getDialogColor(0));
						graphics.setFont(getDialogFont(0));
						break;
					}
					default: {
						System.out.println("matchDialogSign():no match the dialog text sign = "
								+ signs[signPos + 1]);
					}
					}

					break;
				}

				signPos += 3;
			}

			final char charAt = text.charAt(charIndex);

			// Starts a new line on a type 0 sign, or when the character would pass the box's right
			// edge at layout[1] + layout[3].
			if (forceBreak != 0
					|| left + graphics.getFont().charWidth(charAt) > layout[1]
							+ layout[3]) {
				lineCount++;
				left = layout[1];
				top += TextStyle.lineHeight;

				// Setting textEndChar to the current index both ends the loop and marks where the
				// next page begins. With maxLines 4, the character that would open a fifth line
				// becomes the first character of the next page.
				if (lineCount >= maxLines) {
					textEndChar = charIndex;
					continue;
				}
			}

			// The current colour, which may have been set by a sign, is saved so it can be
			// restored after the shadow is drawn.
			GameCanvas.savedColor = graphics.getColor();

			// A negative shadowColor turns off the four one-pixel offset copies.
			if (shadowColor >= 0) {
				graphics.setColor(shadowColor);
				graphics.drawChar(charAt, left + 1, top, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawChar(charAt, left - 1, top, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawChar(charAt, left, top + 1, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawChar(charAt, left, top - 1, Graphics.TOP
						| Graphics.LEFT);
			}

			graphics.setColor(GameCanvas.savedColor);
			graphics.drawChar(charAt, left, top, Graphics.TOP | Graphics.LEFT);
			left += graphics.getFont().charWidth(charAt);

			// Reaching the last character sets textEndChar to the full length, which callers check
			// to see that the text is finished.
			if (charIndex == text.length() - 1) {
				textEndChar = text.length();
			}
		}
	}

	/**
	 * Returns at once for action -1 or when GameData.portraitAnimation is negative. The popup sits
	 * at x 30, or at x 136 when portraitSide is 1, and at y 150 either way. An existing portrait
	 * is kept, so the first popup stays until unloadDialogData clears it.
	 */
	public static final void openPortrait(final int action) {
		if (action == -1 || GameData.portraitAnimation < 0) {
			return;
		}

		final short classId = GameData.portraitAnimation;
		int portraitX = 30;
		if (GameCanvas.portraitSide == 1) {
			portraitX = 136;
		}

		if (GameCanvas.portrait == null) {
			GameCanvas.portrait = new MenuPopup(
					GameData.animations[classId], portraitX, 150,
					action);
		}
	}

	/**
	 * Loads text, signs and speaker for dialogTextIndex and dialogId, opens the popup and shows
	 * the whole text from white. Mode 1 uses a 136-wide box at y 69; modes 0, 2 and 3 use a
	 * 156-wide box at y 130.
	 */
	private static void loadDialog() {
		GameCanvas.dialogActor = Stage.activeActor(GameCanvas.dialogId);
		dialogText = Stage.texts[GameCanvas.dialogTextIndex];
		dialogSigns = Stage.textSigns[GameCanvas.dialogTextIndex];
		openPortrait(GameCanvas.portraitAction);
		GameCanvas.textStartChar = 0;
		GameCanvas.textEndChar = dialogText.length();
		textColor = 16777215;

		switch (GameCanvas.dialogMode) {
		case 1: {
			final int dialogColor = 0;
			HudManager.dialogBox = HudManager.openBox(20, 69, 136,
					66, 6,
					HudManager.boxColor, 3);
			GameCanvas.dialogLayout = new int[] { dialogColor, 20, 69,
					136, 66 };
			break;
		}
		case 0:
		case 2:
		case 3: {
			final int dialogColor = 0;
			HudManager.dialogBox = HudManager.openBox(10, 130, 156,
					61, 6,
					HudManager.boxColor, 3);
			GameCanvas.dialogLayout = new int[] { dialogColor, 10, 130,
					156, 61 };
		}
		}
	}

	/**
	 * Drops the text references and calls release() on the popup before dropping it, so the next
	 * openPortrait builds a new one.
	 */
	private static void unloadDialogData() {
		if (GameCanvas.dialogActor != null) {
			GameCanvas.dialogActor = null;
		}

		dialogText = null;
		dialogSigns = null;
		GameCanvas.dialogLayout = null;

		if (GameCanvas.portrait != null) {
			GameCanvas.portrait.release();
			GameCanvas.portrait = null;
		}
	}

	/**
	 * Reads the next link before calling dispatch(), so an actor that deactivates itself does not
	 * cut the walk short.
	 */
	public final static void tickActors() {
		for (int index = GameCanvas.activeHead; index >= 0; index = GameCanvas.drawCursor) {
			GameCanvas.drawCursor = GameCanvas.actorNext[index];
			GameCanvas.actors[index].dispatch();
		}
	}

	/**
	 * Dialog input waits until HudManager.boxesOpen is true. Mask 16384 then shows the next page,
	 * or closes the box and hands control to screen 16 when the text is finished.
	 */
	private static void updateDialog() {
		tickActors();

		if (!HudManager.boxesOpen) {
			return;
		}

		switch (GameCanvas.dialogMode) {
		case 2: {
			if (KeyInput.wasPressed(16384)) {
				flashCounter = 0;
			} else {
				flashCounter++;

				// In mode 2, 19 frames without the key (about 1.8 s) set bit 16384 in
				// KeyInput.held, the same field pressKey sets for a real key press.
				if (flashCounter > 18) {
					flashCounter = 0;
					KeyInput.held |= 16384;
				}
			}

			break;
		}
		default:
			break;
		}

		if (KeyInput.wasPressed(16384)) {
			// textEndChar equal to the text length means the last page is showing.
			if (GameCanvas.textEndChar == dialogText.length()) {
				HudManager.closeBox(HudManager.dialogBox);
				changeScreen(16);
			} else {
				GameCanvas.textStartChar = GameCanvas.textEndChar;
				GameCanvas.textEndChar = dialogText.length();
				// The next page begins in the colour the previous page ended with, saved by
				// drawDialogText.
				GameCanvas.textColor = GameCanvas.savedColor;
			}

			KeyInput.clear();
		}
	}

	/**
	 * Mode 1 draws the text with a white shadow. Modes 0 and 3 also draw the popup and use shadow
	 * 10441728; with portraitSide other than 0, the popup's direction is set to -1 first. Mode 2
	 * draws only the world.
	 */
	private static void paintDialog(final Graphics graphics) {
		paintWorld(graphics);

		switch (GameCanvas.dialogMode) {
		case 1: {
			if (HudManager.boxesOpen) {
				drawDialogText(graphics, 2, -1, GameCanvas.dialogLayout,
						16777215);
			}

			break;
		}
		case 0:
		case 3: {
			if (GameCanvas.portraitSide == 0) {
				if (HudManager.boxesOpen) {
					if (GameCanvas.portrait != null) {
						paintMenuPopup(graphics, GameCanvas.portrait);
					}

					drawDialogText(graphics, 2, -1, GameCanvas.dialogLayout,
							10441728);
				}
			} else if (HudManager.boxesOpen) {
				if (GameCanvas.portrait != null) {
					GameCanvas.portrait.direction = -1;
					paintMenuPopup(graphics, GameCanvas.portrait);
				}

				drawDialogText(graphics, 2, -1, GameCanvas.dialogLayout,
						10441728);
			}

			break;
		}
		case 2:
		}
	}

	/**
	 * Works like drawPromptText but draws dialogText 4 pixels inside the box. Type 1 signs pass
	 * value - 1 to dialogActor.setDialogAction, and the final colour is saved for the next page.
	 */
	public final static void drawDialogText(final Graphics graphics,
			final int maxLines, final int highlightRow, final int[] layout,
			final int shadowColor) {
		int left = layout[1] + 4;
		int top = layout[2] + 4;
		int lineCount = 0;

		// Only a positive highlightRow draws the red band. Callers in this class pass -1.
		if (highlightRow > 0) {
			graphics.setColor(16711680);
			graphics.fillRect(left, top + (highlightRow * TextStyle.lineHeight), layout[3],
					TextStyle.lineHeight);
		}

		graphics.setColor(GameCanvas.textColor);
		graphics.setFont(TextStyle.plainFont);

		for (int charIndex = GameCanvas.textStartChar; charIndex < GameCanvas.textEndChar; charIndex++) {
			int forceBreak = 0;
			int signPos = 0;

			for (int signIndex = 0; signIndex < GameCanvas.dialogSigns.length / 3; signIndex++) {
				if (charIndex == GameCanvas.dialogSigns[signPos + 0]) {
					switch (GameCanvas.dialogSigns[signPos + 1]) {
					case 0: {
						forceBreak = 1;
						break;
					}
					case 1: {
						if (GameCanvas.dialogActor != null) {
							GameCanvas.dialogActor
									.setDialogAction(GameCanvas.dialogSigns[signPos + 2] - 1);
						}

						break;
					}
					case 2: {
						final short signValue = GameCanvas.dialogSigns[signPos + 2];
						graphics.setColor(getDialogColor(signValue));
						graphics.setFont(getDialogFont(signValue));
						break;
					}
					case 3: {
						graphics.setColor(getDialogColor(0));
						graphics.setFont(getDialogFont(0));
						break;
					}
					default: {
						System.out.println("matchDialogSign():no match the dialog text sign = "
								+ GameCanvas.dialogSigns[signPos + 1]);
					}
					}

					break;
				}

				signPos += 3;
			}

			final char charAt = GameCanvas.dialogText.charAt(charIndex);

			if (forceBreak != 0
					|| left + graphics.getFont().charWidth(charAt) > layout[1]
							+ layout[3]) {
				lineCount++;
				left = layout[1] + 4;
				top += TextStyle.lineHeight;

				// As in drawPromptText, lowering textEndChar ends the loop and marks the start of
				// the next page.
				if (lineCount >= maxLines) {
					GameCanvas.textEndChar = charIndex;
					continue;
				}
			}

			GameCanvas.savedColor = graphics.getColor();

			if (shadowColor >= 0) {
				graphics.setColor(shadowColor);
				graphics.drawChar(charAt, left + 1, top, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawChar(charAt, left - 1, top, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawChar(charAt, left, top + 1, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawChar(charAt, left, top - 1, Graphics.TOP
						| Graphics.LEFT);
			}

			graphics.setColor(GameCanvas.savedColor);
			graphics.drawChar(charAt, left, top, Graphics.TOP | Graphics.LEFT);
			left += graphics.getFont().charWidth(charAt);

			if (charIndex == GameCanvas.dialogText.length() - 1) {
				GameCanvas.textEndChar = GameCanvas.dialogText.length();
			}
		}

		// Stored so that updateDialog can carry this colour into textColor when the page turns.
		GameCanvas.savedColor = graphics.getColor();
	}

	/**
	 * Column 1 of GameData.dialogStyles picks one of three fonts. Any value other than 0, 1 or 2
	 * falls back to TextStyle.plainFont.
	 */
	public final static Font getDialogFont(final int signIndex) {
		switch (GameData.dialogStyles[signIndex][1]) {
		case 0: {
			return TextStyle.plainFont;
		}
		case 1: {
			return TextStyle.boldFont;
		}
		case 2: {
			return TextStyle.largeFont;
		}
		default: {
			return TextStyle.plainFont;
		}
		}
	}

	/**
	 * Column 0 of GameData.dialogStyles is 0 for white (16777215); other values index
	 * TextStyle.signColors.
	 */
	public final static int getDialogColor(final int signIndex) {
		switch (GameData.dialogStyles[signIndex][0]) {
		case 0: {
			return 16777215;
		}
		default: {
			return TextStyle.signColors[GameData.dialogStyles[signIndex][0]];
		}
		}
	}

	/**
	 * Returns false for a null popup, otherwise whatever popup.reachedFrame(4) returns after
	 * tick() and draw(canvas, null) have run.
	 */
	public final static boolean drawMenuPopup(final Graphics canvas,
			final MenuPopup popup) {
		if (popup == null) {
			return false;
		}

		popup.tick();
		popup.draw(canvas, null);

		if (popup.reachedFrame(4)) {
			return true;
		}

		return false;
	}

	/**
	 * AnimationLoader.buildFrames(GameData.sheets) runs on every call, even when popup is null.
	 */
	public final static void paintMenuPopup(final Graphics graphics,
			final MenuPopup popup) {
		AnimationLoader.buildFrames(GameData.sheets);

		if (popup == null) {
			return;
		}

		popup.draw(graphics);
		popup.tick();
	}

	/**
	 * Leaving the stage screen clears Stage.active and calls KeyInput.clear().
	 */
	private static void exitStage() {
		Stage.active = false;
		KeyInput.clear();
	}

	private static void updateStage() {
		Stage.run();
	}

	private static void paintStage(final Graphics graphics) {
		paintWorld(graphics);
	}

	/**
	 * Each case runs the update first. Draws only if the update did not switch screens, so a
	 * screen is never painted with the state of the one that just took over. Nothing runs after
	 * running is cleared.
	 */
	public final void paint(final Graphics screenGraphics) {
		if (!running) {
			return;
		}

		GameCanvas.graphics = screenGraphics;
		HudManager.paintCount = HudManager.nextPaintCount();
		screenGraphics.setFont(TextStyle.plainFont);

		switch (screenId) {
		case 0: {
			updateLogoTimer();
			if (screenId == 0) {
				paintLogo(screenGraphics);
			}
			break;
		}
		case 2: {
			updateMainMenu();
			if (screenId == 2) {
				paintMainMenu(screenGraphics);
			}
			break;
		}
		case 3: {
			updateLoading();
			if (screenId == 3) {
				paintLoadingScreen(screenGraphics);
			}
			break;
		}
		case 4: {
			updateGame();
			if (screenId == 4) {
				paintSystemMenu(screenGraphics);
			}
			break;
		}
		case 7: {
			updatePauseMenu();
			if (screenId == 7) {
				paintPauseMenu(screenGraphics);
			}
			break;
		}
		case 8: {
			updateDialogInput();
			if (screenId == 8) {
				paintQuitConfirm(screenGraphics);
			}

			break;
		}
		case 9: {
			updateTextScroll();
			if (screenId == 9) {
				paintTextScreen(screenGraphics);
			}

			break;
		}
		case 10: {
			scrollCredits();
			if (screenId == 10) {
				paintCredits(screenGraphics);
			}

			break;
		}
		case 15: {
			updateDialog();
			if (screenId == 15) {
				paintDialog(screenGraphics);
			}
			break;
		}
		case 16: {
			updateStage();
			if (screenId == 16) {
				paintStage(screenGraphics);
			}
			break;
		}
		case 17: {
			updateMove();
			if (screenId == 17) {
				paintMove(screenGraphics);
			}

			break;
		}
		case 18: {
			updateOptions();
			if (screenId == 18) {
				paintOptions(screenGraphics);
			}

			break;
		}
		case 19: {
			updateFrame();
			if (screenId == 19) {
				paintFrame(screenGraphics);
			}

			break;
		}
		case 23: {
			updateDeathScreen();
			if (screenId == 23) {
				paintDeathScreen(screenGraphics);
			}

			break;
		}
		case 22: {
			if (screenId == 22) {
				paintNeedSound(screenGraphics);
			}

			break;
		}
		// Screens 20, 21 and 26 neither update nor draw.
		case 20:
		case 21:
		case 26: {
			break;
		}
		}
	}

	/**
	 * While inputLocked is set, presses are dropped.
	 */
	public final void keyPressed(final int keyCode) {
		if (inputLocked) {
			return;
		}

		pressKey(KeyInput.maskOf(keyCode));
	}

	/**
	 * ORs the key into the held mask, so several keys can be held at once. For example, 4 then 8
	 * leaves 12.
	 */
	public final static void pressKey(final int key) {
		KeyInput.held |= key;

		if (Debug.logKeys) {
			System.out.print("press -----> ");
		}

		KeyInput.notePresses(KeyInput.held);
	}

	public final void keyReleased(final int keyCode) {
		if (inputLocked) {
			return;
		}

		releaseKey(KeyInput.maskOf(keyCode));
	}

	/**
	 * Clears only the released bit. Other keys that are still held stay set.
	 */
	public final static void releaseKey(final int key) {
		KeyInput.held &= ~key;

		if (Debug.logKeys) {
			System.out.print("release <----- ");
		}

		KeyInput.notePresses(KeyInput.held);
	}

	/**
	 * Frame loop: polls input, paints synchronously, then waits out the rest of about 95 ms per
	 * frame, roughly 10.5 frames per second.
	 */
	public final void run() {
		while (running) {
			final long deadline = System.currentTimeMillis() + 95;
			KeyInput.beginFrame();
			repaint();
			// Waits for paint, which runs both update and paint, so the frame is finished before
			// the wait starts.
			serviceRepaints();

			// Yields instead of sleeping until the deadline. A frame that takes longer than 95 ms
			// is followed by the next one at once.
			while (deadline > System.currentTimeMillis()) {
				Thread.yield();
			}
		}

		if (!running) {
			quitGame();
		}
	}

	public final static void quitGame() {
		CMIDlet.instance.destroyApp(true);
	}

	/**
	 * Also resets the clip to the full 176x205 screen.
	 */
	public final static void fillScreen(final Graphics graphics,
			final int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, 176, 205);
		graphics.fillRect(0, 0, 176, 205);
	}

	/**
	 * Only steps 1, 15, 25, 59 and 80 do work; every other call just counts. A full load therefore
	 * takes 100 calls, and loadStep reaches 100 after the last one.
	 */
	private static int advanceLoadStep() {
		if (GameCanvas.loadStep == 1) {
			if (GameCanvas.loadStep == 1) {
				// Passes false, so loaded animations and map resources are kept at this point.
				unloadLevel(false);

				// previousMapId is -1 only before any map has been loaded.
				if (previousMapId != -1) {
					animationIds = AnimationLoader
							.idsToFree(previousMapId);
					AnimationLoader.free(animationIds,
							GameData.animations, GameData.sheets);
				}

				System.gc();
			}
		} else if (GameCanvas.loadStep == 15) {
			final long freeBefore = Runtime.getRuntime().freeMemory();
			final TileMap mapLoader;
			(mapLoader = TileMap.create()).load(currentMapId,
					"/bin/map.bin");
			// Built from the map data loaded for currentMapId. resetGameState and
			// computeVisibilityMask depend on it.
			mapRenderer = new MapRenderer(mapLoader);
			System.out.println("Map Mem  :"
					+ (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
			Stage.loadMap(currentMapId);
		} else if (GameCanvas.loadStep == 25) {
			// Ids read at step 25 are loaded from the animation file at step 59.
			GameCanvas.loadedAnimationIds = AnimationLoader
					.idsForMap(currentMapId);
		} else if (GameCanvas.loadStep == 59) {
			final long freeBefore = Runtime.getRuntime().freeMemory();
			AnimationLoader.load("/bin/animation.bin",
					GameCanvas.loadedAnimationIds, GameData.animations,
					GameData.sheets);
			AnimationLoader.buildFrames(GameData.sheets);
			GameCanvas.loadStep = 59;
			System.out.println("Animation Mem  :"
					+ (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
		} else if (GameCanvas.loadStep == 80) {
			final long freeBefore = Runtime.getRuntime().freeMemory();
			// Per-map scene and script data are loaded last.
			GameCanvas.gameData.loadMap(currentMapId);
			MapRenderer.setLevel(currentMapId);
			System.out.println("Scenes+Script Mem  :"
					+ (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
		}

		GameCanvas.loadStep++;
		return GameCanvas.loadStep;
	}

	/**
	 * Tests bits of GameData.mapFlags. For example, mapFlags = 6 with flag 4 gives true.
	 */
	public final static boolean isFlagSet(final byte flag) {
		if ((GameData.mapFlags & flag) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Drops every per-level array and scene index and passes release on to the map's resource
	 * holder and to releaseAnimations.
	 */
	public final static void unloadLevel(final boolean release) {
		GameData.records = null;
		GameData.recordOffsets = null;
		actorActivated = null;
		actorMasks = null;

		if (GameCanvas.mapRenderer != null) {
			GameCanvas.mapRenderer.map.unload(release);
		}

		releaseAnimations(release);
		GameData.sceneSteps = null;
		GameData.sceneMemberCounts = null;
		GameData.sceneMemberIds = null;
		GameData.sceneStepBytes = null;
		activeSceneIndex = -1;
		sceneStep = -1;
		sceneActorIndex = -1;
		Stage.scripts = null;
		Stage.conditions = null;
		Stage.texts = null;
		System.gc();
	}

	/**
	 * With release false, nothing is freed. Otherwise release() is called on each loaded entry in
	 * the first GameData.animationCount of GameData.animations, and release() on every entry of
	 * GameData.sheets, before it is nulled.
	 */
	public final static void releaseAnimations(final boolean release) {
		if (release) {
			for (int index = 0; index < GameData.animationCount; index++) {
				if (GameData.animations[index] != null) {
					GameData.animations[index].release();
					GameData.animations[index] = null;
					System.out.println("DEBUG >>\u3000realse animation[" + index + "].");
				}
			}

			for (int index = 0; index < GameData.sheets.length; index++) {
				if (GameData.sheets[index] != null) {
					GameData.sheets[index].release();
					GameData.sheets[index] = null;
				}
			}

			TileMap.sprites = null;
		}
	}

	/**
	 * Offset 0 of an actor's record in GameData.records holds its type, found through
	 * GameData.recordOffsets. A negative id gives -1.
	 */
	public final static short getActorClass(final int actorId) {
		if (actorId < 0) {
			return -1;
		}

		return GameData.records[0 + GameData.recordOffsets[actorId]];
	}

	/**
	 * The type is mapped through GameData.kinds to the class that createActor uses when actorId is
	 * negative.
	 */
	public final static void setPendingClassId(final int actorId) {
		GameCanvas.pendingClassId = GameData.kinds[getActorClass(actorId)];
	}

	/**
	 * Takes the free head as the slot, creates the shell, and links the slot into the active list
	 * only if the actor's initFromRecord(slot, actorId, force) returns true. A negative actorId
	 * creates an actor with no id from pendingClassId.
	 */
	public final static Actor activateActor(final int actorId,
			final boolean force) {
		Debug.check(GameCanvas.freeHead >= 0, "No available actor shells!");
		Debug.check(actorId < 0 || GameCanvas.actorActivated[actorId] < 0,
				"actor #" + actorId + " has been already activated.");
		final short slot = (short) GameCanvas.freeHead;

		if (slot < 0) {
			return null;
		}

		createActor(actorId, slot, force);

		if (GameCanvas.actors[slot].initFromRecord(slot, actorId, force)) {
			if (actorId >= 0) {
				GameCanvas.actorActivated[actorId] = slot;
			}

			// Pops the slot off the free list and pushes it onto the front of the active list. The
			// newest actor therefore updates and ticks first.
			GameCanvas.freeHead = GameCanvas.actorNext[slot];

			if (GameCanvas.freeHead >= 0) {
				GameCanvas.actorPrev[GameCanvas.freeHead] = -1;
			}

			GameCanvas.actorNext[slot] = GameCanvas.activeHead;

			if (GameCanvas.activeHead >= 0) {
				GameCanvas.actorPrev[GameCanvas.activeHead] = slot;
			}

			GameCanvas.activeHead = slot;
			Debug.countActive();
			return GameCanvas.actors[slot];
		}

		return null;
	}

	/**
	 * A negative actorId creates nothing unless force is set. With a non-negative id, bit 2 of the
	 * record's flags at offset 2 also skips creation unless force is set.
	 */
	public final static void createActor(final int actorId, final int slot,
			final boolean force) {
		if (actorId < 0 && !force) {
			return;
		}

		final int classId;

		if (actorId >= 0) {
			if ((GameData.records[2 + GameData.recordOffsets[actorId]] & 2) != 0
					&& !force) {
				return;
			}

			final short typeId = GameData.records[0 + GameData.recordOffsets[actorId]];
			classId = GameData.kinds[typeId];
		} else {
			classId = GameCanvas.pendingClassId;
		}

		if (classId < 0) {
			Debug.log("ClassID \u4e0d\u5b58\u5728 ");
			return;
		}

		// Class ids 3, 7, 8, 9, 10, 103, 104 and 1000 get Event, and 4, 100, 101, 102 and
		// 105 get NpcActor. Any other class gets a plain Actor.
		switch (classId) {
		case 3:
		case 7:
		case 8:
		case 9:
		case 10:
		case 103:
		case 104:
		case 1000:
			GameCanvas.actors[slot] = new Event();
			break;
		case 4:
		case 100:
		case 101:
		case 102:
		case 105:
			GameCanvas.actors[slot] = new NpcActor();
			break;
		default:
			// The player object in slot 0 is kept rather than replaced.
			if (GameCanvas.actors[slot] != player) {
				GameCanvas.actors[slot] = new Actor();
			}

		}

		GameCanvas.actors[slot].poolSlot = -1;

		if (GameCanvas.pendingClassId >= 0) {
			GameCanvas.pendingClassId = -1;
		}
	}

	/**
	 * Only when the actor's canRelease() returns true is the slot unlinked from the active list
	 * and pushed onto the free list. actorActivated for its id goes back to -1.
	 */
	public final static Actor deactivateActor(final int slot) {
		int actorId;
		Debug.check((actorId = GameCanvas.actors[slot].actorId) < 0
				|| GameCanvas.actorActivated[actorId] >= 0,
				"actor " + actorId + " has not been activated yet.");

		if (GameCanvas.actors[slot].canRelease()) {
			if (actorId >= 0) {
				GameCanvas.actorActivated[actorId] = -1;
			}

			// A slot with no previous link was the head, so activeHead moves on to its successor.
			if (GameCanvas.actorPrev[slot] >= 0) {
				GameCanvas.actorNext[GameCanvas.actorPrev[slot]] = GameCanvas.actorNext[slot];
			} else {
				GameCanvas.activeHead = GameCanvas.actorNext[slot];
			}

			if (GameCanvas.actorNext[slot] >= 0) {
				GameCanvas.actorPrev[GameCanvas.actorNext[slot]] = GameCanvas.actorPrev[slot];
			}

			GameCanvas.actorPrev[slot] = -1;
			GameCanvas.actorNext[slot] = GameCanvas.freeHead;

			if (GameCanvas.freeHead >= 0) {
				GameCanvas.actorPrev[GameCanvas.freeHead] = slot;
			}

			GameCanvas.freeHead = slot;
			Debug.activeActors--;

			if (Debug.logActors) {
				Debug.log(" -- _active_actors_count " + Debug.activeActors);
			}

			return GameCanvas.actors[slot];
		}

		return null;
	}

	/**
	 * Inactive ids are activated with force and firstUpdate() is called on them. Either way, the
	 * actor in the id's slot is returned.
	 */
	public final static Actor getOrActivateActor(final int actorId) {
		if (GameCanvas.actorActivated[actorId] < 0) {
			activateActor(actorId, true).firstUpdate();
		}

		return GameCanvas.actors[GameCanvas.actorActivated[actorId]];
	}

	/**
	 * The map is drawn first, then the optional flash fill, then the actors, then the bar.
	 */
	public final static void renderWorld(final Graphics graphics) {
		GameCanvas.mapRenderer.paint(graphics, Camera.cameraX, Camera.cameraY);

		// The comparison uses the old value and the remainder uses the new one. For example,
		// flashTimer 6 with interval 2 fills on the frames where it becomes 4, 2 and 0: three
		// flashes on alternate frames.
		if (GameCanvas.flashTimer-- > 0
				&& GameCanvas.flashTimer % GameCanvas.flashInterval == 0) {
			fillScreen(graphics, GameCanvas.flashColor);
		}

		drawActorsSorted(graphics);
		drawHealthBar(graphics);
	}

	/**
	 * Insertion-sorts the active actors by drawLayer into the drawNext list, lowest first, then
	 * draws them in that order.
	 */
	public final static void drawActorsSorted(final Graphics graphics) {
		int head = -1;

		for (int index = GameCanvas.activeHead; index >= 0; index = GameCanvas.actorNext[index]) {
			int group;
			// Actors are drawn only when drawLayer is not negative and hasFlag(-2147483640)
			// returns true.
			if ((group = GameCanvas.actors[index].drawLayer) >= 0
					&& GameCanvas.actors[index].hasFlag(-2147483640)) {
				int prev = head;
				int insertAfter = -1;

				// Stops at the first entry whose drawLayer is not smaller, so a later actor with
				// equal drawLayer goes in front. For example, active order A(1), B(1) draws B
				// before A.
				while (prev >= 0
						&& GameCanvas.actors[prev].drawLayer < group) {
					insertAfter = prev;
					prev = GameCanvas.drawNext[prev];
				}

				if (insertAfter < 0) {
					head = index;
				} else {
					GameCanvas.drawNext[insertAfter] = index;
				}

				GameCanvas.drawNext[index] = prev;
			}
		}

		GameCanvas.drawCursor = head;

		while (GameCanvas.drawCursor >= 0) {
			GameCanvas.actors[GameCanvas.drawCursor].render(graphics);
			GameCanvas.drawCursor = GameCanvas.drawNext[GameCanvas.drawCursor];
		}
	}

	/**
	 * Runs the activation pass, then one scene step when a scene is active, or a camera update
	 * otherwise. The pan screen passes false to Camera.updateCamera; elsewhere the argument is
	 * Stage.walkerCount <= 0. The map update runs last.
	 */
	public final static void updateActors() {
		updateActorsPhase();

		if (activeSceneIndex >= 0) {
			stepScene();
		} else if (GameCanvas.screenId == 17) {
			Camera.updateCamera(false);
		} else {
			Camera.updateCamera(Stage.walkerCount <= 0);
		}

		mapRenderer.scrollTo(Camera.cameraX, Camera.cameraY, needsRedraw);
		GameCanvas.needsRedraw = false;
	}

	/**
	 * Every slot gets a fresh Actor. The player is created once and reused across loads, with its
	 * animation cleared.
	 */
	private static void initActorPool() {
		for (int index = 0; index < GameCanvas.actors.length; index++) {
			GameCanvas.actors[index] = new Actor();

			if (GameCanvas.actors[index].animation != null) {
				GameCanvas.actors[index].animation.release();
				GameCanvas.actors[index].animation = null;
			}
		}

		if (GameCanvas.player == null) {
			GameCanvas.player = new Player();
		}

		GameCanvas.player.animation = null;
		GameCanvas.actors[0] = GameCanvas.player;
	}

	/**
	 * Chains all 40 slots into the free list 0 to 39 with an empty active list. The loop bound
	 * must match the 40-element arrays from the static initialiser.
	 */
	private static void initActorLinks() {
		if (Debug.logActors) {
			Debug.activeActors = 0;
		}

		for (int index = 0; index < 40; index++) {
			GameCanvas.actorNext[index] = index + 1;
			GameCanvas.actorPrev[index] = index - 1;
			GameCanvas.actors[index].poolSlot = -1;
		}

		GameCanvas.actorPrev[0] = -1;
		GameCanvas.actorNext[39] = -1;
		GameCanvas.activeHead = -1;
		GameCanvas.freeHead = 0;
	}

	/**
	 * First activates or deactivates each actor id by flags and view, then runs each active actor
	 * in one of four ways: scene actors, Stage.walkerCount actors, Stage.actingCount actors, or
	 * normal update with camera follow.
	 */
	private static void updateActorsPhase() {
		final long visibilityMask = computeVisibilityMask(Camera.viewBounds);

		for (int index = GameData.actorCount - 1; index >= 0; index--) {
			final short flags;
			// Flag bit 4 keeps an id active everywhere. Otherwise the id must share a cell bit
			// with Camera.viewBounds and Renderer.intersects must also return true for its
			// rectangle.
			final int isMarked = ((flags = GameData.records[2 + GameData.recordOffsets[index]]) & 4) == 4 ? 1
					: 0;
			final int inMask = (GameCanvas.actorMasks[index] & visibilityMask) != 0L ? 1
					: 0;
			final boolean inView = Renderer.intersects(Camera.viewBounds, createActorRect(
					index, Actor.regionBuffer));
			final int needActive;
			final int needInactive = (needActive = isMarked == 0
					&& (inMask == 0 || !inView) ? 0 : 1) == 0 ? 1 : 0;
			final short slotIndex = GameCanvas.actorActivated[index];

			if (needActive != 0) {
				Actor actor;
				if (slotIndex < 0 && (actor = activateActor(index, false)) != null) {
					actor.firstUpdate();
				}
			} else if (needInactive != 0) {
				Actor actor;
				if (slotIndex >= 0 && (actor = deactivateActor(slotIndex)) != null) {
					actor.onReleased();
				}

				// For an id whose flags have both bits 64 and 2 set, Actor.writeRecord is called
				// with field 2 and the flags with bit 2 cleared. -3 is ~2.
				if ((flags & 66) == 66) {
					Actor.writeRecord(index, (short) 2, flags & -3);
				}
			}
		}

		// Scene actors get their own branch only while a scene has been entered.
		final int hasScene = sceneStep >= 0 && activeSceneIndex >= 0 ? 1 : 0;

		for (int index = GameCanvas.activeHead; index >= 0; index = GameCanvas.drawCursor) {
			GameCanvas.drawCursor = GameCanvas.actorNext[index];
			final Actor actor = GameCanvas.actors[index];

			// Actors with sceneMember set by enterScene run dispatch() then applySceneSteps()
			// while a scene is active.
			if (hasScene != 0 && actor.sceneMember >= 0) {
				actor.dispatch();
				actor.applySceneSteps();
			} else if (Stage.walkerCount > 0 && actor.walking
					&& GameCanvas.screenId != 19) {
				actor.dispatch();
				actor.scriptedWalk();

				// When Stage.walkersPending() returns false and Stage.scriptEvent has
				// waitingForActors set, control passes to screen 16 and the rest of the walk is
				// skipped for this frame.
				if (!Stage.walkersPending() && Stage.scriptEvent != null
						&& Stage.scriptEvent.waitingForActors) {
					changeScreen(16);
					return;
				}
			} else if (Stage.actingCount > 0 && actor.acting
					&& GameCanvas.screenId != 19) {
				actor.scriptedAction();

				if (!Stage.actorsPending() && Stage.scriptEvent != null
						&& Stage.scriptEvent.waitingForActors) {
					changeScreen(16);
					return;
				}
			} else {
				// While NpcActor.scriptRunning is set, NpcActor instances skip dispatch(). The
				// player's safeFrames count down on every dispatch() call here.
				if (!NpcActor.scriptRunning || !(actor instanceof NpcActor)) {
					if (actor == GameCanvas.player) {
						GameCanvas.player.safeFrames--;
					}

					actor.dispatch();
				}

				if (GameCanvas.screenId == 17) {
					if (actor != GameCanvas.player) {
						actor.updateState();
						actor.advanceAnimation();
					}
				} else {
					// With Stage.actingCount or Stage.walkerCount above 0, reaching the player
					// ends the walk for this frame.
					if ((Stage.actingCount > 0 || Stage.walkerCount > 0)
							&& actor == GameCanvas.player) {
						return;
					}

					actor.updateState();
					actor.advanceAnimation();

					// On the stage screen, the walk stops after the first actor that gets
					// updateState() and advanceAnimation().
					if (GameCanvas.screenId == 16) {
						return;
					}

					// Camera.target, when set, gets followCamera() every time an actor reaches
					// this point.
					// Otherwise only the player's turn calls followCamera().
					if (Camera.target != null) {
						Camera.target.followCamera();
					} else if (GameCanvas.player == actor) {
						GameCanvas.player.followCamera();
					}
				}
			}
		}
	}

	// One bit per 256-unit map cell covered by the bounds, rows laid out one after another.
	public final static long computeVisibilityMask(final short[] bounds) {
		// Cells are 256 units wide and high. Bit index = row * (maxCol + 1) + col, which is how it
		// is laid out below.
		long mask = 0L;
		// (mapRenderer.map.mapPixelWidth - 1) >> 8 is the highest column index and
		// (mapRenderer.map.mapPixelHeight - 1) >> 8 the highest row. The bounds are clamped to 0
		// and to these limits.
		final int maxCol = (mapRenderer.map.mapPixelWidth - 1) >> 8;
		final int maxRow = (mapRenderer.map.mapPixelHeight - 1) >> 8;
		int endCol;

		if ((endCol = bounds[2] >> 8) > maxCol) {
			endCol = maxCol;
		}

		int endRow;

		if ((endRow = bounds[3] >> 8) > maxRow) {
			endRow = maxRow;
		}

		int startRow;

		if ((startRow = bounds[1] >> 8) < 0) {
			startRow = 0;
		}

		int startCol;

		if ((startCol = bounds[0] >> 8) < 0) {
			startCol = 0;
		}

		// For example, if mapRenderer.map.mapPixelWidth is 1024, maxCol is 3 and the stride is 4.
		// Bounds {300, 0, 700, 300} cover columns 1 to 2 and rows 0 to 1, setting bits 1, 2, 5 and
		// 6, which gives mask 102.
		final int rowStride = maxCol + 1;
		long rowBit = 1L << (startRow * rowStride);

		for (; startRow <= endRow; startRow++) {
			for (int col = startCol; col <= endCol; col++) {
				mask |= rowBit << col;
			}

			rowBit <<= rowStride;
		}

		return mask;
	}

	public final static short[] createActorRect(final int actorId,
			final short[] rect) {
		// An actor's rectangle is the four shorts at offset 10 of its record. The caller's array
		// is overwritten and returned.
		System.arraycopy(GameData.records, GameData.recordOffsets[actorId] + 10,
				rect, 0, 4);
		return rect;
	}

	/**
	 * Scans the first GameData.sceneMemberCounts[group] members of each group in
	 * GameData.sceneMemberIds and returns the first group that contains target, or -1 if none
	 * does.
	 */
	public final static int findGroupOf(final int target) {
		for (int group = 0; group < GameData.sceneCount; group++) {
			for (int member = 0; member < GameData.sceneMemberCounts[group]; member++) {
				if (GameData.sceneMemberIds[group][member] == target) {
					return group;
				}
			}
		}

		return -1;
	}

	public final static void enterScene() {
		// Clears sceneMember on every active actor, so only members of the new scene take the
		// scene branch in updateActorsPhase.
		for (int index = GameCanvas.activeHead; index >= 0; index = GameCanvas.actorNext[index]) {
			GameCanvas.actors[index].sceneMember = -1;
		}

		GameCanvas.sceneStep = 0;
		GameCanvas.sceneTick = 0;

		for (int index = 0; index < GameData.sceneMemberCounts[GameCanvas.activeSceneIndex]; index++) {
			final Actor actor;
			(actor = getOrActivateActor(GameData.sceneMemberIds[GameCanvas.activeSceneIndex][index]))
					.sceneMember = index;
			actor.sceneMemberStep = 0;
			actor.applySceneSteps();
		}

		// sceneActor must already be set; its getProperty(16399) of 0 or 1 calls
		// HudManager.showBars(0).
		if (GameCanvas.sceneActor.getProperty(16399) == 0
				|| GameCanvas.sceneActor.getProperty(16399) == 1) {
			HudManager.showBars(0);
		}
	}

	/**
	 * Clears the scene indices before touching actors, calls setActive(false) on the scene actor
	 * if it is active, and calls HudManager.showBars(3).
	 */
	public final static void exitScene() {
		GameCanvas.activeSceneIndex = -1;
		GameCanvas.sceneStep = -1;
		GameCanvas.sceneTick = -1;
		final short actorId;

		if ((actorId = GameCanvas.actorActivated[GameCanvas.sceneActorIndex]) >= 0) {
			GameCanvas.actors[actorId].setActive(false);
		}

		GameCanvas.sceneActorIndex = -1;
		GameCanvas.sceneActor = null;
		HudManager.showBars(3);

		if (GameCanvas.player.sceneMember >= 0) {
			GameCanvas.player.stopMoving();
			GameCanvas.player.playAction(0, -1, true);
			// If the player took part, 805306623 keeps only bits 0 to 7 and 28 to 29 of
			// statusFlags.
			GameCanvas.player.statusFlags &= 805306623;
			GameCanvas.player.setFlag(1077936128);
		}
	}

	/**
	 * Repeats full actor updates until stepScene ends the scene. The key check in checkSceneInput
	 * uses this to skip to the end.
	 */
	public final static void runScene() {
		while (GameCanvas.activeSceneIndex >= 0 && GameCanvas.sceneStep >= 0) {
			updateActors();
		}
	}

	/**
	 * Fast-forwards only when the scene was already running at the start of the frame,
	 * sceneActor.getProperty(16399) is 0 and mask 4096 is set.
	 */
	public final static void checkSceneInput(final boolean wasActive) {
		if (GameCanvas.sceneActor != null
				&& GameCanvas.sceneActor.getProperty(16399) == 0 && wasActive
				&& KeyInput.wasPressed(4096)) {
			runScene();
		}
	}

	/**
	 * The first call after a scene is set enters it. Later calls advance sceneStep until it
	 * reaches GameData.sceneSteps for the scene, then exit.
	 */
	public final static void stepScene() {
		if (GameCanvas.sceneStep < 0) {
			enterScene();
		} else {
			// With HudManager.sceneEveryThirdTick set, a step happens every third tick, so a scene
			// of 30 steps lasts 90 calls. Otherwise there is one step per call, and the tick still
			// moves by 3.
			if (HudManager.sceneEveryThirdTick) {
				GameCanvas.sceneTick++;

				if (GameCanvas.sceneTick % 3 == 0) {
					GameCanvas.sceneStep++;
				}
			} else {
				GameCanvas.sceneTick += 3;
				GameCanvas.sceneStep++;
			}

			if (GameCanvas.sceneStep >= GameData.sceneSteps[GameCanvas.activeSceneIndex]) {
				exitScene();

				if (GameCanvas.screenId == 19) {
					changeScreen(GameCanvas.previousScreenId);
				}
			} else if (GameCanvas.sceneActor.getProperty(16399) == 2
					|| GameCanvas.sceneActor.getProperty(16399) == 1) {
				Camera.updateCamera(true);

				if (GameCanvas.sceneActor.getProperty(16399) == 1) {
					GameCanvas.player.followCamera();
				}
			} else {
				// Otherwise Camera.cameraTargetX and Camera.cameraTargetY get the sceneActor's
				// posX and posY shifted right by 8. Camera.updateCamera(true) is called only while
				// sceneActor.sceneMemberStep is 0.
				Camera.cameraTargetX = GameCanvas.sceneActor.posX >> 8;
				Camera.cameraTargetY = GameCanvas.sceneActor.posY >> 8;

				if (GameCanvas.sceneActor.sceneMemberStep == 0) {
					Camera.updateCamera(true);
				} else {
					Camera.updateCamera(false);
				}
			}
		}
	}

	/**
	 * Stores the destination, saves the current map's actor fields before anything is unloaded,
	 * then starts a mode 2 load of mapId.
	 */
	public final static void startLoad(final int mapId, final int x,
			final int y, final int facing, final boolean toStage) {
		GameCanvas.pendingX = x;
		GameCanvas.pendingY = y;
		GameCanvas.pendingFacing = facing;
		GameCanvas.pendingToStage = toStage;
		saveActorStates();
		saveActorsForMap(currentMapId);
		GameCanvas.transitionMode = 2;
		setCurrentMap(mapId);
	}

	/**
	 * Records the map being left so that load step 1 can pass previousMapId to
	 * AnimationLoader.idsToFree.
	 */
	public final static void setCurrentMap(final int mapId) {
		previousMapId = currentMapId;
		currentMapId = mapId;
		changeScreen(3);
	}

	/**
	 * For active actors where hasFlag(-2147483628) is true, writes fields 2, 8, 9, 7 and 3 through
	 * Actor.writeRecord. posX and posY are stored shifted right by 8, so their fractional bits are
	 * dropped: 4736 is stored as 18 and comes back as 4608.
	 */
	private final static void saveActorStates() {
		for (int index = GameCanvas.activeHead; index >= 0; index = GameCanvas.actorNext[index]) {
			final Actor actor;
			if ((actor = GameCanvas.actors[index]) != null
					&& actor.hasFlag(-2147483628)) {
				Actor.writeRecord(actor.actorId, (short) 2, actor.statusFlags);
				Actor.writeRecord(actor.actorId, (short) 8, actor.posX >> 8);
				Actor.writeRecord(actor.actorId, (short) 9, actor.posY >> 8);
				Actor.writeRecord(actor.actorId, (short) 7, actor.facing);
				Actor.writeRecord(actor.actorId, (short) 3, actor.currentAction);
			}
		}
	}

	public final static void saveActorsForMap(final int mapId) {
		for (int index = GameData.actorCount - 1; index >= 0; index--) {
			final short flags;
			final byte[][] fields;

			// Only ids whose flags have both bit 4 and bit 16 set are saved, and only when
			// Actor.savedFields() gives a result.
			if (((flags = GameData.records[2 + GameData.recordOffsets[index]]) & 4) == 4
					&& (flags & 16) == 16
					&& (fields = Actor.savedFields()) != null) {
				if (fields.length != 2) {
					System.out
							.println("ERROR: , \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
				} else {
					final int firstCount = fields[0] == null ? 0 : fields[0].length;
					// The array holds both field lists: the first from record offsets in
					// fields[0], the second from the active actor's stats at fields[1].
					final short[] values = new short[firstCount
							+ (fields[1] == null ? 0 : fields[1].length)];
					int valueIndex = 0;

					if (fields[0] != null) {
						for (int field = 0; field < firstCount; field++) {
							// & 255 reads the byte offset as unsigned, so offsets from 128 to 255
							// work.
							values[valueIndex++] = GameData.records[(fields[0][field] & 255)
									+ GameData.recordOffsets[index]];
						}
					}

					final Actor actor = Stage.activeActor(index);
					if (fields[1] != null && actor != null) {
						for (int field = 0; field < fields[1].length; field++) {
							values[valueIndex++] = (short) actor.stats[fields[1][field]];
						}
					}

					putSavedState(0, mapId, index, values);
				}
			}
		}
	}

	// Type in the top 2 bits, map id in the next 6 bits, actor id in the low 24 bits.
	public final static int packSaveKey(final int type, final int mapId,
			final int actorId) {
		// For example, type 0, map 5 and actor 17 give (5 << 24) | 17 = 83886097. Ids above 24
		// bits and maps above 63 are cut down by the masks.
		return ((type & 3) << 30) | ((mapId & 63) << 24) | (actorId & 16777215);
	}

	public final static void putSavedState(final int type, final int mapId,
			final int actorId, final short[] values) {
		// Hashtable.put replaces any earlier array for the same type, map and actor.
		savedActorStates.put(String.valueOf(packSaveKey(type, mapId, actorId)),
				values);
	}

	/**
	 * Goes through every saved key and restores type 0 entries for mapId into the matching active
	 * actors. Each stored field is written back to both the record and the actor object.
	 */
	private final static void restoreSavedStates(final int mapId) {
		final Enumeration keys = savedActorStates.keys();

		while (keys.hasMoreElements()) {
			final String keyText;
			final int parsedKey;
			if (mapId == ((parsedKey = Integer.parseInt(keyText = (String) keys
					.nextElement())) >> 24 & 63)) {
				// Types 2 and 3 produce a negative key because bit 31 is set. The & 3 after the
				// shift still recovers the type, and >> 24 & 63 the map.
				final int type = parsedKey >> 30 & 3;
				final int actorId = parsedKey & 16777215;
				final short[] values = (short[]) savedActorStates.get(keyText);

				switch (type) {
				case 0: {
					if (GameCanvas.actorActivated[actorId] < 0) {
						System.out.println("\u6c38\u4e45\u6027\u5bf9\u8c61\u6ca1\u6709\u5168\u5c40\u6fc0\u6d3b\uff0cactorId = "
								+ actorId);
						continue;
					}

					Actor actor;
					byte[][] fields;
					if ((actor = GameCanvas.actors[GameCanvas.actorActivated[actorId]]) != null
							&& actor.hasFlag(-2147483628)
							&& (fields = Actor.savedFields()) != null) {
						int valueIndex = 0;

						if (fields[0] != null) {
							final int length = fields[0].length;

							for (int field = 0; field < length; field++) {
								final short value = values[valueIndex++];
								Actor.writeRecord(
										actor.actorId, (short) fields[0][field],
										value);

								// Field 2 restores statusFlags, 8 and 9 restore posX and posY
								// shifted back by 8, 7 restores facing through restoreFacing, and
								// 3 restores currentAction through restoreAction.
								if (fields[0][field] == 2) {
									actor.statusFlags = value;
								} else if (fields[0][field] == 8) {
									actor.posX = value << 8;
								} else if (fields[0][field] == 9) {
									actor.posY = value << 8;
								} else if (fields[0][field] == 7) {
									actor.facing = value;
									actor.restoreFacing(actor.facing);
								} else if (fields[0][field] == 3) {
									actor.currentAction = value;
									actor.restoreAction(actor.currentAction);
								}
							}
						}

						// When hasFlag(-2147483520) is true, the actor gets setActive(false) and
						// the values of the second field list are not copied into stats.
						if (actor.hasFlag(-2147483520)) {
							actor.setActive(false);
						} else {
							if (fields[1] != null) {
								final int length = fields[1].length;

								for (int field = 0; field < length; field++) {
									actor.stats[fields[1][field]] = values[valueIndex++];
								}
							}

							System.out.println("\u66f4\u6539\u5bf9\u8c61\uff0cactorID = "
									+ actor.actorId);
						}
					}
				}
				}
			}
		}
	}

	/**
	 * Loads images only where they are still null, so repeated loads reuse them. The three copies
	 * are the border rotated by 270 and 90 degrees and mirrored then rotated by 90.
	 */
	public final static void loadBorderImages() {
		if (GameCanvas.borderImages == null) {
			GameCanvas.borderImages = new Image[4];
		}

		if (GameCanvas.borderImages[0] == null) {
			GameCanvas.borderImages[0] = Renderer.loadImage("border");
			final int width = GameCanvas.borderImages[0].getWidth();
			final int height = GameCanvas.borderImages[0].getHeight();
			GameCanvas.borderImages[1] = Image.createImage(
					GameCanvas.borderImages[0], 0, 0, width, height,
					Sprite.TRANS_ROT270);
			GameCanvas.borderImages[2] = Image.createImage(
					GameCanvas.borderImages[0], 0, 0, width, height,
					Sprite.TRANS_ROT90);
			GameCanvas.borderImages[3] = Image.createImage(
					GameCanvas.borderImages[0], 0, 0, width, height,
					Sprite.TRANS_MIRROR_ROT90);
		}

		if (GameCanvas.numberImages == null) {
			GameCanvas.numberImages = new Image[2];
		}

		if (GameCanvas.numberImages[0] == null) {
			GameCanvas.numberImages[0] = Renderer.loadImage("num1");
		}

		if (GameCanvas.numberImages[1] == null) {
			GameCanvas.numberImages[1] = Renderer.loadImage("num2");
		}
	}

	public final static void drawHealthBar(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16711680);
		// The fill is 80 pixels wide scaled by player.stats[0] / player.stats[1]. For example, 30
		// of 120 gives 20 pixels inside the fixed 80-pixel outline.
		graphics.fillRoundRect(5, 5, player.stats[0] * 80 / player.stats[1], 8, 2, 2);
		graphics.setColor(16777215);
		graphics.drawRoundRect(5, 5, 80, 8, 2, 2);
	}

	/**
	 * New Game clears both Stage arrays and every saved actor state, so no earlier save data
	 * carries over.
	 */
	public final static void clearSavedStates() {
		for (int index = 0; index < Stage.variables.length; index++) {
			Stage.variables[index] = 0;
		}

		for (int index = 0; index < Stage.extraVariables.length; index++) {
			Stage.extraVariables[index] = 0;
		}

		savedActorStates.clear();
	}

	private static void runGc() {
		System.gc();
	}

	public final void showNotify() {
	}

	/**
	 * Losing the screen during play (4) switches to the pause screen.
	 */
	public final void hideNotify() {
		if (GameCanvas.screenId == 4) {
			changeScreen(7);
		}
	}

	public final void pointerPressed(final int x, final int y) {
	}

	/**
	 * A pointer release calls KeyInput.clear(). Pointer presses do nothing.
	 */
	public final void pointerReleased(final int x, final int y) {
		KeyInput.clear();
	}

	public final static int getLoadStep() {
		return loadStep;
	}

	/**
	 * Called only from the loading thread. Each call performs at most one step and raises loadStep
	 * by one.
	 */
	public final static int stepLoad() {
		return advanceLoadStep();
	}

	static {
		// Creates config and game data before the first GameCanvas exists, because the constructor
		// calls gameData straight away.
		GameCanvas.config = GameConfig.create();
		GameCanvas.gameData = GameData.create();
		menuY = 163;
		GameCanvas.mainMenuItems = new String[] { "\u65b0\u6e38\u620f",
				"\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e",
				"\u9000\u51fa" };
		noSaveText = "\u6ca1 \u6709 \u5b58 \u6863\u3002";
		overwriteWarningText = "\u5b58\u6863\u5c06\u88ab\u8986\u76d6";
		GameCanvas.moveSpeed = 1280;
		GameCanvas.currentSlot = 0;
		GameCanvas.textScroll = 0;
		GameCanvas.running = true;
		GameCanvas.previousMapId = -1;
		GameCanvas.currentMapId = 0;
		// The 40 here must match the fixed 40 in initActorLinks.
		GameCanvas.actors = new Actor[40];
		GameCanvas.actorNext = new int[40];
		GameCanvas.actorPrev = new int[40];
		GameCanvas.drawNext = new int[40];
		MapRenderer.createBuffer();
		GameCanvas.pendingClassId = -1;
		// With interval 2, a running flash fills on every second frame.
		GameCanvas.flashInterval = 2;
		GameCanvas.flashColor = 16777215;
		GameCanvas.needsRedraw = true;
		GameCanvas.savedActorStates = new Hashtable();
	}
}
