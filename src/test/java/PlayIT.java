import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The gameplay jobs of one start, from New game to game over, and a kept game restored. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayIT extends GameHarness {

	/**
	 * Runs once for the class, so every test shares one running MIDlet that is already on the main
	 * menu.
	 */
	@BeforeClass
	public static void start() throws Exception {
		startGame();
		toMainMenu();
	}

	// Waits for GameCore's state and returns the states seen on the way.
	static List<Integer> playUntil(int state) throws Exception {
		List<Integer> seen = new ArrayList<Integer>();
		// A state is recorded only when it differs from the last one, so polling 8, 8, 0, 9, 9, 1
		// gives [8, 0, 9, 1]; a state shorter than one poll can be missed.
		waitFor(() -> {
			if (seen.isEmpty() || seen.get(seen.size() - 1) != GameCore.state) {
				seen.add(GameCore.state);
			}
			return GameCore.state == state;
		});
		return seen;
	}

	static boolean bulletOf(int side) {
		// Taking the array once keeps the loop on one array even if GameCore replaces the field
		// during the scan.
		Bullet[] bullets = GameCore.bullets;
		for (int i = 0; i < bullets.length; i++) {
			if (bullets[i].side == side) {
				return true;
			}
		}
		return false;
	}

	static void newGame() throws Exception {
		key(FIRE);
		// The first main menu item leads to screen 5 with GameCore in state 7, where the next test
		// picks the ship.
		waitFor(() -> screen() == 5 && GameCore.state == 7);
	}

	static void killShip() {
		synchronized (GameCanvas.instance) {
			// Any points value is at most 100000, so health drops to zero or below and
			// adjustHealth marks the ship dead (type 3).
			GameCore.players[0].adjustHealth(-100000);
		}
	}

	@Test
	public void a_newGameChoosesAShipThenLaunches() throws Exception {
		newGame();
		key(RIGHT);
		assertEquals(1, get(GameCore.class, "shipIndex"));
		// From index 1, two LEFT presses give 0 and then 2, so the choice wraps from the first
		// ship to the last.
		key(LEFT);
		key(LEFT);
		assertEquals(2, get(GameCore.class, "shipIndex"));
		key(RIGHT_SOFT);
		// launch slide, level intro, get ready, play
		assertEquals(Arrays.asList(8, 0, 9), playUntil(1).subList(0, 3));
		// The chosen index becomes the ship's image id.
		assertEquals(2, GameCore.players[0].imageId);
		assertEquals(3, GameCore.lives);
		// the timed effect keeps the ship whole while the next tests play
		Field effect = GameCore.class.getDeclaredField("effectEndTime");
		effect.setAccessible(true);
		effect.set(null, System.currentTimeMillis() + 600000);
	}

	@Test
	public void b_shipMovesWithKeysAndTapsInsideTheScreen() throws Exception {
		Player ship = GameCore.players[0];
		int y = ship.y;
		// 1.5 s of LEFT reaches the clamp in moveBy, which holds x at -bounds[0] with the sprite's
		// left edge on screen x 0.
		hold(LEFT, 1500);
		assertEquals(-ship.bounds[0], ship.x);
		hold(UP, 300);
		assertTrue(ship.y < y);
		int x = ship.x;
		tap(ship.x + 40, ship.y);
		assertTrue(ship.x > x);
	}

	@Test
	public void c_shipFiresByKeyAndByItselfWhileEnemiesCome() throws Exception {
		GameCore.autoFire = false;
		Player ship = GameCore.players[0];
		// With autofire off, waiting for the reload and for no ship bullet means the bullet seen
		// after FIRE can only come from the key.
		waitFor(() -> ship.canFire() && !bulletOf(0));
		key(FIRE);
		assertTrue(bulletOf(0));
		// autofire: once the key's shot is gone, the ship fires by itself while enemies are there
		GameCore.autoFire = true;
		// Enemies exist once players holds more than the ship; after a pause, bullets of both
		// sides must appear.
		waitFor(() -> GameCore.players.length > 1);
		Thread.sleep(1500);
		waitFor(() -> bulletOf(0));
		waitFor(() -> bulletOf(1));
	}

	@Test
	public void d_pauseKeepsTheClocksAndContinueReturns() throws Exception {
		key(RIGHT_SOFT);
		playUntil(6);
		long start = GameCore.startTime;
		Thread.sleep(1000);
		key(RIGHT_SOFT);
		playUntil(1);
		// startTime moves forward by at least the paused second, so the paused time is not counted
		// as play time.
		assertTrue(GameCore.startTime - start >= 1000);
		// hiding the app pauses too
		GameCanvas.instance.hideNotify();
		playUntil(6);
		key(LEFT_SOFT);
		waitFor(() -> screen() == 2);
		// Leaving from pause marks the game finished and selects the first item, and FIRE there
		// reopens it, still paused in state 6.
		assertTrue(GameCore.finished);
		assertEquals(0, GameCanvas.selectedIndex);
		key(FIRE);
		waitFor(() -> screen() == 5);
		assertEquals(6, GameCore.state);
		key(RIGHT_SOFT);
		playUntil(1);
	}

	@Test
	public void e_lostShipComesBackSafe() throws Exception {
		killShip();
		playUntil(2);
		assertEquals(2, GameCore.lives);
		// Death goes to state 2 with one life less, then through 9 back to play, with full health
		// and the protective effect still running.
		assertEquals(Arrays.asList(2, 9, 1), playUntil(1));
		Player ship = GameCore.players[0];
		assertEquals(ship.points, ship.shots);
		assertTrue((Long) get(GameCore.class, "effectEndTime") > System.currentTimeMillis());
	}

	@Test
	public void f_gameOverLeadsBackToTheMenu() throws Exception {
		GameCore.lives = 0;
		killShip();
		// With no lives left, death leads to state 3 instead of 2.
		playUntil(3);
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
		assertFalse(GameCore.finished);
		// no Continue: the first item is New game
		assertEquals(-107, ((byte[]) get(GameCanvas.class, "menuData"))[6]);
	}

	@Test
	public void g_aKeptGameIsSavedOnExitAndRestoredOnTheNextStart() throws Exception {
		newGame();
		key(RIGHT_SOFT);
		playUntil(1);
		synchronized (GameCanvas.instance) {
			// Changing the level outside the lock could clash with a frame, so the call is made
			// under the canvas monitor.
			GameCore.nextLevel();
		}
		playUntil(0);
		playUntil(1);
		key(RIGHT_SOFT);
		playUntil(6);
		key(LEFT_SOFT);
		waitFor(() -> screen() == 2);
		for (int i = 0; i < 5; i++) {
			key(DOWN);
		}
		key(FIRE);
		waitFor(() -> screen() == 9);
		// The score is read before quitting so the saved bytes can be checked against it; for 300,
		// bytes 3 and 4 are 1 and 44.
		int score = (Integer) get(GameCore.class, "score");
		key(LEFT_SOFT);
		assertTrue(GameMidlet.destroyed);
		byte[] saved = record("GSARS");
		// ship, score, state to resume, then after the play time: level and wave
		assertArrayEquals(new byte[] { 2, 0, 0, (byte) (score >> 8), (byte) score, 1 },
				Arrays.copyOfRange(saved, 0, 6));
		assertEquals(1, saved[14]);

		// the next start: the destroyed MIDlet's display no longer paints, so this test does
		Image frame = Image.createImage(240, 320);
		// The daemon thread keeps painting into an offscreen image and does not keep the JVM alive
		// after the tests.
		Thread painter = new Thread(() -> {
			while (true) {
				GameCanvas.instance.paint(frame.getGraphics());
				Thread.yield();
			}
		});
		painter.setDaemon(true);
		painter.start();
		// Setting nextState to -1 restarts the start sequence, so the game loads the kept game
		// again.
		GameCanvas.nextState = -1;
		waitFor(() -> screen() == -1);
		waitFor(() -> screen() == 2);
		assertEquals(1, GameCore.level);
		assertEquals(score, get(GameCore.class, "score"));
		// With a kept game, the first menu entry differs from the -107 seen after game over.
		assertEquals(5, ((byte[]) get(GameCanvas.class, "menuData"))[6]);
		for (int i = 0; i < 5; i++) {
			key(UP);
		}
		key(FIRE);
		waitFor(() -> screen() == 5);
		key(RIGHT_SOFT);
		playUntil(1);
		// Resuming gives a game in play with its players array filled.
		assertNotEquals(0, GameCore.players.length);
	}
}
