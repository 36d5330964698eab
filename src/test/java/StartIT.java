/*
 * Walks the menus of one fresh start in name order, and each test continues from the screen the
 * previous one left. The tests cover splash and loading, the language and music questions, the
 * main menu's keys and taps, and options saved to record "SSARS" and read back. Help and About
 * scrolling and the version text follow, then restarts with saved settings and exit. Settings
 * checks compare raw record bytes and GameCore fields, and a few checks read private canvas fields
 * by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs of one start, in the order a new user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartIT extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	@Test
	public void a_firstStartShowsSplashLoadingThenLanguageMenu() throws Exception {
		List<Integer> seen = waitFor(() -> screen() == 0);
		// Screens -2 and -1 come before the first menu, and no settings record exists yet.
		assertEquals(Arrays.asList(-2, -1), seen.subList(0, 2));
		assertFalse(GameUtils.recordStoreExists("SSARS"));
		// one language: English
		assertEquals(1, ((byte[]) get(GameCanvas.class, "menuData")).length / 2 - 2);
	}

	@Test
	public void b_languageChoiceLoadsItsTexts() throws Exception {
		key(FIRE);
		waitFor(() -> screen() == 1);
		// Choosing the language loads its 39 strings.
		assertEquals(39, TextLayout.getStringCount());
		// a stream that hands its bytes over one at a time is still read whole
		DataInputStream slow = new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }) {
			// Each read returns at most one byte, so readBytes must loop until it has all 3.
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		assertArrayEquals(new byte[] { 1, 2, 3 }, GameUtils.readBytes(slow, 3));
	}

	@Test
	public void c_musicAnswerIsSaved() throws Exception {
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
		// Answering no turns music off and writes the settings record.
		assertFalse(MusicPlayer.isEnabled());
		// music, difficulty, autofire, language
		assertArrayEquals(new byte[] { 0, 1, 1, 0 }, record("SSARS"));
	}

	@Test
	public void d_mainMenuStopsAtBothEndsAndTakesTaps() throws Exception {
		key(UP);
		// The selection stops at 0 and at 4 instead of wrapping.
		assertEquals(0, GameCanvas.selectedIndex);
		for (int i = 0; i < 5; i++) {
			key(DOWN);
		}
		assertEquals(4, GameCanvas.selectedIndex);
		int[] regions = (int[]) get(GameCanvas.class, "hitRegions");
		// the first tap selects Options, the second chooses it
		tap(regions[5] + 2, (regions[6] + regions[8]) / 2);
		assertEquals(1, GameCanvas.selectedIndex);
		tap(regions[5] + 2, (regions[6] + regions[8]) / 2);
		waitFor(() -> screen() == 6);
	}

	@Test
	public void e_optionsAreSavedByBackAndReadWhenOpened() throws Exception {
		key(FIRE);
		waitFor(() -> screen() == 12);
		key(DOWN);
		key(FIRE);
		waitFor(() -> screen() == 6);
		assertEquals(2, GameCore.difficulty);
		key(DOWN);
		key(FIRE);
		waitFor(() -> screen() == 7);
		key(UP);
		key(FIRE);
		waitFor(() -> screen() == 6);
		key(DOWN);
		key(FIRE);
		waitFor(() -> screen() == 13);
		key(DOWN);
		key(FIRE);
		waitFor(() -> screen() == 6);
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
		// The walk turned music on, set difficulty 2 and turned autofire off.
		assertArrayEquals(new byte[] { 1, 2, 0, 0 }, record("SSARS"));
		// with music on, the main menu plays track 0
		waitFor(() -> (Integer) get(MusicPlayer.class, "currentTrack") == 0);

		// Opening Options reads the saved record, so the 0 set in memory goes back to 2.
		GameCore.difficulty = 0;
		key(FIRE);
		waitFor(() -> screen() == 6);
		assertEquals(2, GameCore.difficulty);
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
	}

	@Test
	public void f_settingsThatFailToLoadKeepTheValues() throws Exception {
		// An empty record fails to load, and the values already in memory stay as they are.
		GameUtils.saveRecord(new ByteArrayOutputStream(), "SSARS");
		key(FIRE);
		waitFor(() -> screen() == 6);
		assertTrue(MusicPlayer.isEnabled());
		assertEquals(2, GameCore.difficulty);
		assertFalse(GameCore.autoFire);
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
	}

	@Test
	public void g_helpAndAboutScrollAndAboutShowsTheVersion() throws Exception {
		key(DOWN);
		key(FIRE);
		waitFor(() -> screen() == 10);
		key(DOWN);
		// DOWN scrolls to page 1, and UP stops at page 0.
		assertEquals(1, TextLayout.textCount);
		key(UP);
		key(UP);
		assertEquals(0, TextLayout.textCount);
		key(DOWN);
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
		key(DOWN);
		key(FIRE);
		waitFor(() -> screen() == 11);
		assertEquals(0, TextLayout.textCount);
		// ISO-8859-1 maps each byte to one char, so encoded bytes can be searched as a substring.
		String about = new String(TextLayout.textData, "ISO-8859-1");
		assertTrue(about.contains(new String(TextLayout.encode("Version 1.0.0"), "ISO-8859-1")));
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
		// a text that begins with the version keeps it: two strings, 5 6 and -3 7
		synchronized (GameCanvas.instance) {
			// The text set is switched under the canvas monitor, and t0 is loaded again before the
			// lock is released.
			TextLayout.loadText("tversion");
			assertEquals(2, TextLayout.getLength(0));
			assertEquals(TextLayout.encode("1.0.0").length + 1, TextLayout.getLength(1));
			TextLayout.loadText("t0");
		}
	}

	@Test
	public void h_nextStartSkipsLanguageMenuAndUsesSavedSettings() throws Exception {
		GameCore.difficulty = 0;
		GameCanvas.nextState = -1;
		// music is on, so the start asks again; no, and the one after goes straight to the menu
		List<Integer> seen = waitFor(() -> screen() == 1);
		// With a saved language the restart skips screen 0 and reads difficulty 2 back from the
		// record.
		assertFalse(seen.contains(0));
		assertEquals(2, GameCore.difficulty);
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
		GameCanvas.nextState = -1;
		waitFor(() -> screen() == -1);
		seen = waitFor(() -> screen() == 2);
		// After music is answered no, the next restart skips screen 1.
		assertFalse(seen.contains(1));
	}

	@Test
	public void i_exitAsksThenQuits() throws Exception {
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitFor(() -> screen() == 9);
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
		key(FIRE);
		waitFor(() -> screen() == 9);
		// The selection stayed on the exit item, so FIRE asks again, and LEFT_SOFT ends the
		// MIDlet.
		key(LEFT_SOFT);
		assertTrue(GameMidlet.destroyed);
	}
}
