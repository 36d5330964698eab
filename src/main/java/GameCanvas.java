/*
 * Runs the game's screens as a state machine on one canvas. The task thread started with id -1
 * calls repaint and serviceRepaints, and paint then runs updateState and drawState at most once
 * per 33 ms. Key and pointer handlers turn input into pendingAction or call runAction directly,
 * which sets nextState. applyPendingState builds the next screen's menuData and switches state at
 * the start of the next update. Menu action codes above -100 are state numbers; lower codes change
 * settings, load, save or exit, and settings persist in the SSARS record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All fields and helpers are static; the instance exists so the platform can call paint and the
 * input methods, and so startTask can run it as a Runnable.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance = new GameCanvas();

	/**
	 * Set whenever the whole screen must be redrawn; menu drawing and the pending-task check read
	 * and clear it.
	 */
	public static boolean needsRedraw = true;

	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Rectangles are {left, top, right, bottom}; contentBounds leaves 16 pixels free at the top
	 * and at the bottom.
	 */
	public static int[] screenBounds;
	public static int[] contentBounds;

	/**
	 * State -2 keeps each splash image on screen until 3000 ms after this time.
	 */
	public static long lastLoadTime = 0L;

	private static long lastFrameTime = 0L;

	/**
	 * Step index of the loading sequences in states -1 and -3, and the number of the next splash
	 * image in state -2.
	 */
	private static int stepCounter = 0;

	/**
	 * Starts at -2, so the splash images come before resource loading.
	 */
	private static int state = -2;

	/**
	 * -100 means no state change is pending.
	 */
	public static int nextState = -100;

	/**
	 * Shared by several states: the splash reveal progress 0 to 10 in state -2, and the language
	 * index read by state -3.
	 */
	public static int counter = 0;

	/**
	 * Cleared on key or pointer release and after each menu draw.
	 */
	public static int pendingAction = 0;

	private static int languageCount;

	// title, left label, left action, right label, right action, then (label, action) pairs
	private static byte[] menuData;

	public static int selectedIndex = 0;

	private static int previousIndex = 0;

	/**
	 * -1 when no selector move is animating, otherwise the step 0 to 3 of the current move.
	 */
	private static int animStep = -1;

	// five ints per visible item: left, top, right, bottom, item index
	private static int[] hitRegions;

	/**
	 * Remembers selectedIndex for each state 0 to 14, so returning to a menu restores its
	 * selection.
	 */
	private static byte[] savedSelections = new byte[15];

	/**
	 * -1 for none, 0 to load settings, 1 to save them.
	 */
	private static int pendingTask = -1;

	public static boolean verified = true;

	public static int savedLanguage = 0;

	/**
	 * Zero sizes make paint wait until the real screen size is known.
	 */
	public GameCanvas() {
		instance = this;
		MusicPlayer.preloadTracks();
		screenWidth = 0;
		screenHeight = 0;
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		// Until the sizes are known, paint only advances animClock; once animClock reaches 2, the
		// screen and content rectangles are built, and nothing is drawn in that call.
		if (screenWidth == 0 && screenHeight == 0) {
			SpriteSheet.animClock++;
			if (SpriteSheet.animClock >= 2) {
				screenWidth = getWidth();
				screenHeight = getHeight();

				screenBounds = new int[] { 0, 0, screenWidth, screenHeight };

				contentBounds = new int[] { 0, 16, screenWidth, screenHeight - 16 };
			}
			return;
		}

		// Calls less than 33 ms after the last frame draw nothing, so frames run at about 30 per
		// second however often the task thread repaints.
		if ((System.currentTimeMillis() - lastFrameTime) > 33) {
			lastFrameTime = System.currentTimeMillis();

			// Update and draw are guarded separately, so an exception during the update still lets
			// the frame be drawn.
			try {
				updateState();
			} catch (Throwable e) {
				System.out.println("U");
			}

			try {
				drawState(g);
			} catch (Throwable e) {
				System.out.println("R");
			}

			// Wrapping at 100000 keeps the animation clock bounded.
			SpriteSheet.animClock = (SpriteSheet.animClock + 1) % 100000;
		}
	}

	public final void showNotify() {
		needsRedraw = true;
	}

	/**
	 * During gameplay, losing visibility forces a full redraw and moves GameCore to state 6 unless
	 * it is already there.
	 */
	public final void hideNotify() {
		MusicPlayer.clearRequest();
		MusicPlayer.stopPlayback();

		if (state == 5) {
			needsRedraw = true;

			if (GameCore.state != 6) {
				GameCore.pendingState = 6;
			}
		}
	}

	/**
	 * The busy wait ends once run has copied the id, so a second call cannot overwrite runRequest
	 * before the first thread reads it.
	 */
	public static void startTask(int id) {
		runRequest = id;
		new Thread(instance).start();

		// wait until the new thread has taken the request
		while (runRequest != 0)
			Thread.yield();
	}

	/**
	 * Volatile, so the waiting loop in startTask sees the reset made by the new thread.
	 */
	private static volatile int runRequest = 0;

	/**
	 * Only id -1 does work: each pass repaints synchronously, then updates music, until the midlet
	 * is destroyed. Other ids just yield in a loop.
	 */
	public final void run() {
		int id = runRequest;

		runRequest = 0;

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		while (!GameMidlet.destroyed) {
			switch (id) {
			case -1:
				synchronized (this) {
					repaint();
					serviceRepaints();

					MusicPlayer.update();

					try {
						Thread.sleep(1);
					} catch (Exception e) {
					}
				}
				break;
			}

			Thread.yield();
		}
	}

	private static void drawState(Graphics g) {
		// While a task is pending, the first frame draws string 33 and clears needsRedraw;
		// updateState waits for that before running the task, so the message is visible during the
		// save or load.
		if (pendingTask != -1 && needsRedraw) {
			needsRedraw = false;

			TextLayout.drawString(g, 33, screenWidth / 2, screenHeight, 9, screenBounds, 0);

			return;
		}

		switch (state) {
		case -3:
		case -1:
			// The loading bar is 5 pixels high and grows by a tenth per step; with screenWidth 240
			// and stepCounter 5, (240<<16)/10 is 1572864, times 5 gives 7864320, and >>16 gives
			// 120 pixels.
			int y = screenHeight - 5;

			g.setColor(8878951);

			// progress bar in 16.16 fixed point
			g.fillRect(0, y, (screenWidth << 16) / 10 * stepCounter >> 16, 5);

			break;
		case -2:
			if (TileScroller.buffer != null) {
				// The image shows through 20 stripes whose visible height grows with counter; with
				// screenHeight 320, stripeHeight is 17 and counter 5 reveals 8 pixels of each
				// stripe over a white fill.
				int stripeHeight = (screenHeight + 20) / 20;

				for (int row = 0; row < 20; row++) {
					g.setClip(0, row * stripeHeight, screenWidth, stripeHeight * counter / 10);

					g.setColor(16777215);

					g.fillRect(0, row * stripeHeight, screenWidth, stripeHeight * counter / 10);

					g.drawImage(TileScroller.buffer, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			break;
		case 0:
		case 6:
		case 12:
		case 13:
		case 2:
		case 7:
			// pendingAction is cleared after each menu frame, so a held direction moves the
			// selection only once.
			drawMenu(g, screenBounds, contentBounds, 1);

			pendingAction = 0;

			needsRedraw = false;

			break;
		case 9:
		case 10:
		case 11:
		case 1:
			drawMenu(g, screenBounds, contentBounds, 1);

			// drawWrapped returns the updated text position, which is stored back for the next
			// frame.
			TextLayout.textCount = TextLayout.drawWrapped(g, TextLayout.textData, TextLayout.lineBreaks,
					TextLayout.textCount, contentBounds, 5, 0);

			pendingAction = 0;

			needsRedraw = false;

			break;
		case 5:
			GameCore.render(g, screenBounds);

			break;

		}

	}

	/**
	 * The top bar tiles (frame 37) and bottom bar tiles (frame 38) are drawn only when rect
	 * reaches into them.
	 */
	public static void drawFrame(Graphics g, int fill, int[] rect) {
		GameUtils.setClip(g, rect);

		g.setColor(fill);

		g.fillRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);

		int barHeight = SpriteSheet.getHeight(37);

		if (rect[1] < barHeight) {
			drawTiles(g, 0, 0, screenWidth, 37, rect);
		}

		if (rect[3] > screenHeight - barHeight) {
			drawTiles(g, 0, screenHeight - barHeight, screenWidth, 38, rect);
		}
	}

	/**
	 * Repeats frame id from x across total pixels, clipped to the part of rect inside the tile
	 * row, so the last tile is cut at limit.
	 */
	private static void drawTiles(Graphics g, int x, int y, int total, int id, int[] rect) {
		int size = SpriteSheet.getWidth(id);

		int limit = x + total;

		rect = GameUtils.rectIntersection(rect, new int[] { x, y, limit, y + SpriteSheet.getHeight(id) });

		for (; x < limit; x += size) {
			SpriteSheet.drawFrame(g, id, x, y, Graphics.TOP | Graphics.LEFT, rect);
		}
	}

	private static void updateState() {
		// The task runs only after drawState has shown the message and cleared needsRedraw;
		// settings are loaded only if their record store exists.
		if (pendingTask != -1) {
			if (!needsRedraw) {
				switch (pendingTask) {
				case 1:
					saveRecord();

					break;
				case 0:

					if (GameUtils.recordStoreExists("SSARS")) {
						loadRecord();
					}

				}
				pendingTask = -1;
			}
			return;
		}

		// Switching before the update and draw means both see the new screen's menuData.
		if (nextState != -100) {
			applyPendingState();
		}

		switch (state) {
		case -1:
			// resources are loaded one step per frame
			switch (stepCounter) {
			case 1:

				// Steps 0 and 7 to 10 do no work, but the bar still advances on them.
				for (int i = 0; i < 28; i++) {
					ImageCache.getImage(i);
				}

				break;
			case 2:
				try {
					SpriteSheet.load("ch");

				} catch (Exception e) {
				}

				break;
			case 3:
				TileScroller.initBuffer(SpriteSheet.getWidth(14), SpriteSheet.getHeight(14));

				break;
			case 4:
				TextLayout.loadFont("ft");

				break;
			case 5:
				checkManifest();

				verified = isVerified();

				break;
			case 6:
				if (!GameUtils.recordStoreExists("GSARS")) {
					break;
				}

				// A saved game in GSARS is restored in this order: reset, progress, level, start;
				// finished then enables the first entry of main menu 2.
				GameCore.resetGame();

				GameCore.loadProgress();

				GameCore.loadLevel(GameCore.level);

				GameCore.startGame();

				counter = 20;

				GameCore.pendingState = -1;

				GameCore.finished = true;
			}

			stepCounter += 1;

			if (stepCounter > 10) {
				// After step 10, a settings record leads to state -3 with savedLanguage. Without one,
				// the language menu 0 opens.
				stepCounter = 0;

				if (GameUtils.recordStoreExists("SSARS")) {
					loadRecord();

					MusicPlayer.clearRequest();
					MusicPlayer.stopPlayback();

					counter = savedLanguage;

					nextState = -3;
				} else {
					nextState = 0;
				}
			}

			break;
		case -2:
			// Before 3000 ms have passed, counter rises by one per frame up to 10 for the stripe
			// reveal; lastLoadTime starts at 0, so the first image loads at once.
			if (System.currentTimeMillis() - lastLoadTime < 3000L) {
				if (counter < 10) {
					counter += 1;
				}

				return;
			}

			// The first image (stepCounter 0) appears fully at once; later ones reveal from 0.
			// Images are loaded as "l0", "l1" and so on until one is missing.
			counter = stepCounter == 0 ? 10 : 0;

			TileScroller.buffer = ImageCache.loadImage("l" + stepCounter);

			if (TileScroller.buffer == null) {
				// No further image means loading begins; applyPendingState resets stepCounter for
				// state -1.
				nextState = -1;

				break;
			}

			lastLoadTime = System.currentTimeMillis();

			stepCounter += 1;

			needsRedraw = true;

			break;

		case -3:
			// The language's text loads at step 5 of 10. Afterwards, with a settings record and music
			// off, the settings are saved and menu 2 opens. Otherwise state 1 offers the -108/-109
			// choice.
			if (stepCounter == 5) {
				// For example, counter 2 stores language 2 and loads text "t2".
				savedLanguage = counter;

				String name = "t" + counter;

				TextLayout.loadText(name);
			}

			stepCounter += 1;

			if (stepCounter > 10) {
				stepCounter = 0;

				if (GameUtils.recordStoreExists("SSARS")
						&& !MusicPlayer.isEnabled()) {
					saveRecord();

					nextState = 2;
				} else {
					nextState = 1;
				}
			}

			break;
		case 1:
			break;
		case 5:
			GameCore.update();

			break;
		}
	}

	private static void applyPendingState() {
		if (nextState == -100) {
			return;
		}

		// remember the selection of the screen being left
		if (state >= 0 && state < savedSelections.length) {
			savedSelections[state] = (byte) selectedIndex;
		}

		// setMenu below overrides this restored value when it gets a selected index other than -1.
		if (nextState >= 0 && nextState < savedSelections.length) {
			selectedIndex = savedSelections[nextState];
		}

		// Old hit regions are dropped so taps cannot reach the previous screen's items before the
		// new menu is drawn.
		hitRegions = null;

		// A text screen opens at its first line.
		TextLayout.textCount = 0;

		switch (nextState) {
		case -2:
			lastLoadTime = 0L;

			break;
		case -1:
			stepCounter = 0;

			break;

		case 5:
			MusicPlayer.stopPlayback();
			TileScroller.start();

			break;
		case 6:
			// Options menu: right key saves settings and returns to 2 through -106; its items open
			// states 12, 7, 13 and 0.
			setMenu(2, -1, -1, 17, -106, -1);

			appendMenuItem(7, 12);
			appendMenuItem(8, 7);
			appendMenuItem(10, 13);
			appendMenuItem(9, 0);

			break;
		case 7:
			// Both items share code -102, and runAction reads selectedIndex to decide; index 0 is
			// preselected when music is enabled.
			setMenu(8, -1, -1, 17, 6, MusicPlayer.isEnabled() ? 0 : 1);

			appendMenuItem(15, -102);
			appendMenuItem(16, -102);

			break;
		case 12:
			// The preselected item is the one at index GameCore.difficulty.
			setMenu(7, -1, -1, 17, 6, GameCore.difficulty);

			appendMenuItem(22, -101);
			appendMenuItem(23, -101);
			appendMenuItem(24, -101);

			break;
		case 13:
			// Index 0 means autoFire, matching -103.
			setMenu(10, -1, -1, 17, 6, !GameCore.autoFire ? 1 : 0);

			appendMenuItem(15, -103);
			appendMenuItem(16, -103);

			break;
		case 0:
			// Strings in the base text longer than one character count as languages; lengths 5, 1
			// and 7 give languageCount 2.
			TextLayout.loadText("t");

			languageCount = 0;

			for (int i = 0; i < TextLayout.getStringCount(); i++) {
				if (TextLayout.getLength(i) > 1) {
					languageCount += 1;
				}
			}

			// Both soft labels are -1, so neither soft key acts on this screen; languages are
			// chosen only through the items.
			setMenu(9, -1, -110, -1, -110, -1);

			// language entries use action codes -110, -111, ...
			for (int i = 0; i < languageCount; i++) {
				appendMenuItem(i, -110 - i);
			}

			break;
		case 10:
			// The text screens 10, 9 and 11 wrap strings 34, 25 and 35 to the screen width, and
			// their right key returns to state 2.
			setMenu(3, -1, -1, 17, 2, -1);

			TextLayout.lineBreaks = TextLayout.getLines(34, screenWidth, 0);

			break;
		case 9:
			// Here the left key runs -104, which destroys the midlet.
			setMenu(6, 15, -104, 17, 2, -1);

			TextLayout.lineBreaks = TextLayout.getLines(25, screenWidth, 0);

			break;
		case 11:
			setMenu(4, -1, -1, 17, 2, -1);

			TextLayout.lineBreaks = TextLayout.getLines(35, screenWidth, 0);

			break;
		case 2:
			// The main menu has no title and no soft keys; its first entry, leading to state 5,
			// appears only when GameCore.finished is set.
			setMenu(-1, -1, -1, -1, -1, -1);

			if (GameCore.finished) {
				appendMenuItem(0, 5);
			}
			appendMenuItem(1, -107);
			appendMenuItem(2, -105);
			appendMenuItem(3, 10);
			appendMenuItem(4, 11);
			appendMenuItem(6, 9);

			TileScroller.reset();

			if (MusicPlayer.isEnabled()) {
				MusicPlayer.requestTrack(0);
			}

			break;
		case 1:
			// Both keys go through runAction's -108/-109 case: they set music on or off, save, and
			// open menu 2.
			setMenu(8, 15, -108, 16, -109, -1);

			TextLayout.lineBreaks = TextLayout.getLines(32, screenWidth, 0);

			break;
		}

		// needsRedraw makes the first frame of the new state a full redraw.
		state = nextState;

		nextState = -100;

		needsRedraw = true;
	}

	/**
	 * Linear search over the pairs; an unmapped key gives 0. Key -1 and key 50 both give action 1.
	 */
	private static int keyToAction(int keyCode) {
		for (int i = 0; i < keyMap.length / 2; i++) {
			if (keyMap[i * 2] == keyCode) {
				return keyMap[i * 2 + 1];
			}
		}

		return 0;
	}

	// pairs of key code and action code
	private static final byte[] keyMap = { -3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8, 52, 2, 54, 5, 50, 1,
			56, 6, 53, 8 };

	/**
	 * -1 means no digits typed yet.
	 */
	public static int keyBuffer = -1;

	// digit sequences typed on the keypad, packed one digit per nibble
	private static final int[] cheatCodes = { 1731543863, 965031989, 1953048183, 624309347 };

	public final void keyPressed(int keyCode) {
		// Key codes 48 to 63 pass this test; each low nibble is shifted in, and digits older than
		// eight drop out of the top.
		if ((keyCode >> 4) == 3) {
			keyBuffer = (keyBuffer << 4) + (keyCode & 0xF);

			for (int i = 0; i < cheatCodes.length; i++) {
				if (keyBuffer == cheatCodes[i]) {
					// Matches run immediately: index 2 sets the level to 9 or 20 before nextLevel,
					// index 0 sets lives to 3, index 3 sets timedMode, index 1 calls nextLevel;
					// indices 1 and 2 act only in gameplay with GameCore state 6.
					switch (i) {
					case 2:

						if (state == 5) {
							if (GameCore.state == 6) {
								if (GameCore.level <= 9) {
									GameCore.level = 9;
								} else {
									GameCore.level = 20;
								}

								GameCore.nextLevel();
							}
						}
						break;
					case 0:
						GameCore.lives = 3;

						break;
					case 3:
						GameCore.timedMode = true;

						break;
					case 1:
						if (state == 5) {
							if (GameCore.state == 6) {
								GameCore.nextLevel();
							}
						}
					}

				}
			}
		} else {
			// Any other key restarts the digit sequence.
			keyBuffer = -1;
		}

		// Digit keys still act through keyMap; for example 52 maps to action 2 and 53 to fire.
		int action = keyToAction(keyCode);

		// Soft keys and fire act at once; other actions stay in pendingAction until release.
		switch (action) {
		case 120:
			softLeftAction();

			break;
		case 121:
			softRightAction();

			break;
		case 8:

			fireAction();

			break;
		default:
			pendingAction = action;

			break;
		}
	}

	public final void pointerPressed(int x, int y) {
		int softHeight = TextLayout.getLineHeight(1);

		// Bottom-line taps act as soft keys when they fall within the measured width of the left
		// or right label.
		if (menuData != null && y >= screenHeight - softHeight) {
			if (menuData[1] != -1) {
				if (x <= TextLayout.measureString(menuData[1], 1)) {

					softLeftAction();

					return;
				}
			}

			if (menuData[3] != -1) {
				if (x >= screenWidth - TextLayout.measureString(menuData[3], 1)) {
					softRightAction();

					return;
				}
			}
		}

		// In gameplay only GameCore states 1, 7 and 6 react to taps; a tap within 50 pixels of a
		// bottom corner acts as a soft key.
		if (state == 5) {
			if (GameCore.state != 1) {
				if (GameCore.state != 7) {
					if (GameCore.state != 6) {
						return;
					}
				}
			}

			if (y >= screenHeight - softHeight) {
				if (x <= 50) {

					softLeftAction();

					return;
				}
				if (x >= screenWidth - 50) {

					softRightAction();

					return;
				}
			}

			// In state 7 the left half sends action 2 and the right half action 5; state 6 takes
			// no further tap input.
			if (GameCore.state != 1) {
				if (GameCore.state == 7) {
					if (x < screenWidth / 2) {
						pendingAction = 2;

						return;
					}
					pendingAction = 5;

				}

				return;
			}

			// In state 1, taps are judged against the active player's screen rectangle: inside
			// fires, beside sends 2 or 5, above sends 1, below falls through to 6.
			int[] rect = GameCore.players[GameCore.activeIndex].getScreenBounds();

			if (GameUtils.rectContainsPoint(rect, x, y)) {

				fireAction();

				return;
			}

			if (y > rect[1]) {
				if (y < rect[3]) {
					if (x < rect[0]) {
						pendingAction = 2;

						return;
					}

					if (x > rect[2]) {
						pendingAction = 5;

						return;
					}

					return;
				}
			}

			if (y < rect[1]) {
				pendingAction = 1;

				return;
			}

			if (y <= rect[3]) {
				return;
			}
		} else {
			// Hit regions exist only after a full menu draw has built them.
			if (hitRegions != null) {
				for (int i = 0; i < hitRegions.length / 5; i++) {
					int[] rect = new int[] { hitRegions[i * 5], hitRegions[i * 5 + 1], hitRegions[i * 5 + 2],
							hitRegions[i * 5 + 3] };
					if (GameUtils.rectContainsPoint(rect, x, y)) {
						// tapping the selected item activates it, others just get selected
						if (selectedIndex == hitRegions[i * 5 + 4]) {

							fireAction();

							return;
						}

						previousIndex = selectedIndex;

						selectedIndex = hitRegions[i * 5 + 4];

						animStep = 0;
						return;
					}
				}

			}

			// A tap on no item moves the selection up in the upper half, and down (action 6 below)
			// in the lower half.
			if (y < screenHeight / 2) {
				pendingAction = 1;

				return;
			}

		}

		pendingAction = 6;
	}

	/**
	 * Releasing clears the action, so gameplay directions last only while held.
	 */
	public final void pointerReleased(int x, int y) {
		pendingAction = 0;
	}

	public final void keyReleased(int keyCode) {
		pendingAction = 0;
	}

	/**
	 * The selected item's action sits at 5 + 2 * selectedIndex + 1; selectedIndex 2 reads
	 * menuData[10].
	 */
	private static void fireAction() {
		if (state == 5) {

			pendingAction = 8;

			return;
		}

		if (menuData != null) {
			if (menuData.length > 5) {

				runAction(menuData[5 + selectedIndex * 2 + 1]);
			}
		}
	}

	/**
	 * In menus the left action runs only when a left label is present, matching what is drawn.
	 */
	private static void softLeftAction() {
		if (state == 5) {

			GameCore.leaveToMenu();

			return;
		}

		if (menuData != null) {
			if (menuData[1] != -1) {

				runAction(menuData[2]);
			}
		}
	}

	private static void softRightAction() {
		if (state == 5) {

			GameCore.onSelect();

			return;
		}

		if (menuData != null) {
			if (menuData[3] != -1) {

				runAction(menuData[4]);
			}
		}
	}

	/**
	 * Codes above -100 are state numbers; action 12 simply sets nextState to 12.
	 */
	private static void runAction(int code) {
		if (code > -100) {
			nextState = code;

			return;
		}

		// Any code in the language range loads a language. Its number comes from selectedIndex,
		// not from the code.
		if (code <= -110 && code > -110 - languageCount) {
			// With languageCount 3, codes -110, -111 and -112 are in range.
			nextState = -3;

			counter = selectedIndex;

			return;
		}

		switch (code) {
		case -109:
		case -108:

			// -108 turns music on and -109 off; both then save and open menu 2.
			MusicPlayer.setEnabled(code == -108);

			pendingTask = 1;

			nextState = 2;

			break;
		case -107:

			// A new game resets GameCore and enters gameplay with counter and startTime zeroed.
			GameCore.resetGame();
			nextState = 5;

			counter = 0;

			GameCore.startTime = 0L;

			return;
		case -106:

			// Saving is deferred to updateState; needsRedraw lets the message frame be drawn
			// first.
			pendingTask = 1;

			nextState = 2;

			needsRedraw = true;

			return;
		case -105:

			// The settings are loaded before the options menu 6 is shown.
			pendingTask = 0;

			nextState = 6;

			needsRedraw = true;

			return;
		case -104:

			GameMidlet.instance.destroyApp(true);

			return;
		case -103:
		case -102:
		case -101:
			// The three option menus share this case; selectedIndex chooses the value, and the
			// player returns to menu 6.
			if (code == -101) {
				GameCore.difficulty = selectedIndex;
			} else if (code == -103) {
				GameCore.autoFire = selectedIndex == 0;
			} else {
				MusicPlayer.setEnabled(selectedIndex == 0);
			}

			nextState = 6;

			return;
		case -100:

			GameUtils.openSiteAndExit();

			return;
		}

	}

	/**
	 * Draws string index at the top centre; used for the menu title.
	 */
	public static void drawTopCentered(Graphics g, int index, int flags) {
		TextLayout.drawString(g, index, screenWidth / 2, 0, 1, screenBounds, flags);
	}

	/**
	 * Used for the left soft-key label, at point (0, screenHeight) with anchor code 8.
	 */
	public static void drawBottomCentered(Graphics g, int index, int flags) {
		TextLayout.drawString(g, index, 0, screenHeight, 8, screenBounds, flags);
	}

	/**
	 * Used for the right soft-key label, at the bottom-right corner.
	 */
	public static void drawBottomRight(Graphics g, int index, int flags) {
		TextLayout.drawString(g, index, screenWidth, screenHeight, 10, screenBounds, flags);
	}

	/**
	 * Every value is cast to a byte, so codes must stay within -128 to 127. A selected value of -1
	 * keeps the restored selection; any running animation is cancelled.
	 */
	private static void setMenu(int title, int leftLabel, int leftAction, int rightLabel, int rightAction,
			int selected) {
		menuData = new byte[] { (byte) title, (byte) leftLabel, (byte) leftAction, (byte) rightLabel,
				(byte) rightAction };

		if (selected != -1) {
			selectedIndex = selected;
		}

		previousIndex = selectedIndex;

		animStep = -1;
	}

	/**
	 * The two-byte pair is spliced in at offset menuData.length, after the existing entries.
	 */
	private static void appendMenuItem(int label, int action) {
		menuData = GameUtils.spliceBytes(menuData, new byte[] { (byte) label, (byte) action }, menuData.length, 0,
				1);
	}

	/**
	 * Two drawing paths exist: a full redraw rebuilds the frame, the items and the hit regions,
	 * while a partial redraw only animates the selector between two items. The method always
	 * returns 0.
	 */
	private static int drawMenu(Graphics g, int[] screenBounds, int[] contentBounds, int flags) {
		int nItems = (menuData.length - 5) / 2;

		if (pendingAction != 0) {
			if (nItems != 0) {
				// The selection moves by one step only when no animation is running, and it stops
				// at the first and last items.
				if (animStep == -1) {
					previousIndex = selectedIndex;

					if (pendingAction == 1) {
						if (selectedIndex > 0) {

							selectedIndex = (selectedIndex - 1);

							animStep = 0;
						}
					}
					else if (pendingAction == 6) {
						if (selectedIndex < (menuData.length - 5) / 2 - 1) {

							selectedIndex = (selectedIndex + 1);

							animStep = 0;
						}

					}

				}

			}

		}

		int lineHeight = TextLayout.getLineHeight(0);

		// With content height 288, frame 42 height 8 and lineHeight 20, (288 - 16) / 20 gives 13
		// visible lines.
		int maxVisible = GameUtils.min(nItems,
				(contentBounds[3] - contentBounds[1] - 2 * SpriteSheet.getHeight(42)) / lineHeight);

		// scroll so that the selection stays near the middle
		int startIndex = GameUtils.min(nItems - maxVisible,
				selectedIndex < (maxVisible + 1) / 2 ? 0 : selectedIndex - (maxVisible + 1) / 2 + 1);

		int centerX = (contentBounds[2] + contentBounds[0]) / 2;

		// y is the centre of the first visible line, with the visible block centred vertically
		// between the arrows.
		int y = contentBounds[1] + SpriteSheet.getHeight(42) + lineHeight / 2
				+ (contentBounds[3] - contentBounds[1] - 2 * SpriteSheet.getHeight(42) - maxVisible * lineHeight) / 2;

		// The partial path needs no full redraw and no scrolling; with an unchanged selection it
		// draws nothing.
		if (!needsRedraw && (previousIndex == selectedIndex || maxVisible >= nItems)) {
			if (nItems != 0) {
				if (previousIndex != selectedIndex) {
					byte prevLabel = menuData[5 + previousIndex * 2];

					byte sel_label = menuData[5 + selectedIndex * 2];

					int prev_width = TextLayout.measureString(prevLabel, flags);

					int selected_width = TextLayout.measureString(sel_label, flags);

					int prev_y = y + lineHeight * (previousIndex - startIndex);

					int sel_y = y + lineHeight * (selectedIndex - startIndex);

					// per-step deltas in 25.7 fixed point, the move takes three steps
					int yStep = (sel_y - prev_y << 7) / 3;

					int widthStep = (selected_width - prev_width << 7) / 3;

					// The previous step's selector is erased at the larger of the two widths, so
					// no edge of it stays on screen.
					if (animStep > 0) {
						drawSelector(g, centerX, prev_y + (yStep * (animStep - 1) >> 7),
								GameUtils.max(prev_width, selected_width), contentBounds, false);
					}

					drawSelector(g, centerX, prev_y + (yStep * animStep >> 7), prev_width + (widthStep * animStep >> 7),
							contentBounds, true);

					// Labels between the two items are redrawn because the erase covered them.
					for (int i = GameUtils.min(previousIndex, selectedIndex); i <= GameUtils.max(previousIndex,
							selectedIndex); i++) {
						TextLayout.drawString(g, menuData[5 + i * 2], centerX, y + lineHeight * (i - startIndex), 5,
								contentBounds, flags);
					}

					if (animStep >= 3) {
						previousIndex = selectedIndex;

						animStep = -1;
					}
					else {

						animStep += 1;
					}
				}
			}

		}
		else {
			if (needsRedraw) {
				// The frame and soft labels are also drawn into TileScroller's buffer, which
				// TileScroller.paint then uses.
				drawFrame(g, 6905679, screenBounds);

				drawFrame(TileScroller.bufferGraphics, 6905679, screenBounds);

				drawTopCentered(TileScroller.bufferGraphics, menuData[0], 1);

				drawBottomCentered(TileScroller.bufferGraphics, menuData[1], 1);

				drawBottomRight(TileScroller.bufferGraphics, menuData[3], 1);
			}

			TileScroller.paint(g, screenBounds);

			if (nItems != 0) {
				// Each visible label gets a tap rectangle of its measured width and one line
				// height, centred on its position.
				hitRegions = new int[maxVisible * 5];

				for (int i = 0; i < maxVisible; i++) {
					int idx = i + startIndex;

					int width = TextLayout.measureString(menuData[5 + idx * 2], flags);

					int actualY = y + lineHeight * i;

					if (idx == selectedIndex) {
						drawSelector(g, centerX, actualY, width, contentBounds, true);
					}

					TextLayout.drawString(g, menuData[5 + idx * 2], centerX, actualY, 5, contentBounds, flags);

					hitRegions[i * 5] = centerX - width / 2;
					hitRegions[i * 5 + 1] = actualY - TextLayout.getLineHeight(flags) / 2;

					hitRegions[i * 5 + 2] = centerX + width / 2;
					hitRegions[i * 5 + 3] = actualY + TextLayout.getLineHeight(flags) / 2;
					hitRegions[i * 5 + 4] = idx;
				}

			}

			// scroll arrows
			if (startIndex > 0) {
				SpriteSheet.drawFrame(g, 42, screenWidth / 2, contentBounds[1], Graphics.TOP | Graphics.HCENTER, contentBounds);
			}

			if (startIndex + maxVisible < nItems) {
				SpriteSheet.drawFrame(g, 43, screenWidth / 2, contentBounds[3], Graphics.BOTTOM | Graphics.HCENTER, contentBounds);
			}

			// A full redraw places the selector directly, so any pending animation is ended.
			if (previousIndex == selectedIndex) {
				return 0;
			}

			previousIndex = selectedIndex;

			animStep = -1;
		}

		return 0;
	}

	/**
	 * The active selector is a left cap (39) placed just left of x, a tiled middle (40) and a
	 * right cap (41) at x + width; the inactive one fills that span with the menu background
	 * colour.
	 */
	private static final void drawSelector(Graphics g, int centerX, int centerY, int width, int[] clip, boolean active) {
		int h = SpriteSheet.getHeight(39);

		int x = centerX - width / 2;

		int y = centerY - h / 2;

		int nub_w = SpriteSheet.getWidth(39);

		if (active) {
			SpriteSheet.drawFrame(g, 39, x - SpriteSheet.getWidth(39), y, Graphics.TOP | Graphics.LEFT, clip);

			drawTiles(g, x, y, width, 40, clip);

			SpriteSheet.drawFrame(g, 41, x + width, y, Graphics.TOP | Graphics.LEFT, clip);

		}
		else {
			// erase the selector with the background colour
			g.setClip(x - nub_w, y, width + nub_w * 2, h);

			g.setColor(6905679);

			g.fillRect(x - nub_w, y, width + nub_w * 2, h);

		}

	}

	/**
	 * Reads up to 250 bytes from a resource whose path is built from the byte array, and compares
	 * the count read with 231; on a mismatch, a trailing space is appended to siteUrl, which
	 * isVerified then detects. Errors leave siteUrl unchanged.
	 */
	private static void checkManifest() {
		try {
			byte[] pathBytes = new byte[] { 0x2f, 0x4d, 0x45, 0x54, 0x41, 0x2d, 0x49, 0x4e, 0x46, 0x2f, 0x4d, 0x41,
					0x4e, 0x49, 0x46, 0x45, 0x53, 0x54, 0x2e, 0x4d, 0x46 };

			String path = new String(pathBytes);

			InputStream is = GameMidlet.instance.getClass().getResourceAsStream(path);

			DataInputStream in = new DataInputStream(is);

			byte[] b = new byte[250];

			// an unexpected resource size marks the build as modified
			if (in.read(b) != 231) {
				GameMidlet.siteUrl += " ";
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true unless siteUrl ends with the space appended by checkManifest.
	 */
	private static boolean isVerified() {
		int end = GameMidlet.siteUrl.length() - 1;

		if (GameMidlet.siteUrl.charAt(end) != ' ') {
			return true;
		}

		return false;
	}

	/**
	 * The field order of record 1 must match saveRecord: boolean music, byte difficulty, boolean
	 * autoFire, byte savedLanguage. Any failure keeps the current values.
	 */
	private static void loadRecord() {
		try {
			// The store is opened without creating it, and record 1 holds the settings.
			RecordStore rs = RecordStore.openRecordStore("SSARS", false);

			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

			MusicPlayer.setEnabled(in.readBoolean());

			GameCore.difficulty = in.readByte();

			GameCore.autoFire = in.readBoolean();

			savedLanguage = in.readByte();

			in.close();

			rs.closeRecordStore();

		} catch (Exception e) {
		}
	}

	/**
	 * The write order must match loadRecord; any error drops the save.
	 */
	private static void saveRecord() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeBoolean(MusicPlayer.isEnabled());

			dos.writeByte(GameCore.difficulty);

			dos.writeBoolean(GameCore.autoFire);

			dos.writeByte(savedLanguage);

			GameUtils.saveRecord(bos, "SSARS");

		} catch (Exception e) {
		}
	}
}
