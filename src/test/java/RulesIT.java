/*
 * Checks GameCore's frame rules by calling GameCore.update and sprite methods straight from the
 * test thread, with the MIDlet waiting on its main menu. Before each test, newGame builds a fresh
 * game in play with the ship as players[0]. The tests then replace GameCore's arrays wholesale, or
 * set private fields by reflection through set and intOf. They then check lengths, health, score
 * and state after one or more frames. enemy and bullet build sprites with fixed images and speeds,
 * so the numbers the tests assert follow from their arguments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, one GameCore.update a frame, while the game itself waits on its
 * main menu and leaves GameCore alone.
 */
public class RulesIT extends GameHarness {
	/**
	 * Replaced before each test, so no test sees another's ship.
	 */
	Player ship;

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		toMainMenu();
	}

	// A new game in play with the ship alone.
	@Before
	public void newGame() {
		GameCore.resetGame();
		GameCore.startGame();
		GameCore.state = 1;
		// -1 is the no-change value that the loops below wait on, so a leftover change from
		// resetting is dropped.
		GameCore.pendingState = -1;
		ship = GameCore.players[0];
	}

	static void set(String name, Object value) throws Exception {
		Field field = GameCore.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static int intOf(String name) throws Exception {
		return (Integer) get(GameCore.class, name);
	}

	static Player enemy(int x, int y, int behaviour, int weapons, int points) {
		// Speed 7 is added to fineY in quarter pixels: from y 50, fineY 200 becomes 207, so y
		// becomes 51 after one frame.
		return new Player(x, y, SpriteSheet.withBit16(0), -1, 7, behaviour, weapons, points, false);
	}

	static Bullet bullet(int x, int y, int angle, int damage, int side) {
		// Speed 8 moves the bullet 8 px a frame, and image 6 is the impact it leaves, checked
		// later as a drop's imageId.
		return new Bullet(x, y, SpriteSheet.withBit16(26), -1, SpriteSheet.withBit16(6), 8, angle, damage, side);
	}

	@Test
	public void shipBulletsHitAndScoreOnEnemiesAndEnemyBulletsHurtOnlyTheShip() throws Exception {
		Player enemy = enemy(100, 100, 0, 4, 30);
		GameCore.players = new Player[] { ship, enemy };
		GameCore.bullets = new Bullet[] { bullet(100, 100, 270, 10, 0) };
		GameCore.update();
		// The 10 damage leaves 30 - 10 = 20 health, and a hit adds the enemy's 30 points to the
		// score.
		assertEquals(20, enemy.shots);
		assertEquals(30, intOf("score"));
		assertEquals(0, GameCore.bullets.length);
		// the bullet leaves its impact
		assertEquals(6, ((Drop[]) get(GameCore.class, "drops"))[0].imageId);

		// Enemy bullets pass over the enemy without harm; the one 8 px above the ship hits it for
		// 10, and the score stays at 30.
		GameCore.bullets = new Bullet[] { bullet(enemy.x, enemy.y, 90, 10, 1), bullet(ship.x, ship.y - 8, 90, 10, 1) };
		GameCore.update();
		assertEquals(20, enemy.shots);
		assertEquals(ship.points - 10, ship.shots);
		assertEquals(30, intOf("score"));

		// 50 damage and more pierces: the bullet flies on; health at zero is death, and the dead go
		GameCore.bullets = new Bullet[] { bullet(enemy.x, enemy.y, 270, 90, 0) };
		GameCore.update();
		// 90 damage takes the enemy from 20 health below zero, and the bullet is kept because its
		// damage pierces.
		assertEquals(3, enemy.type);
		assertEquals(1, GameCore.bullets.length);
		// Dead enemies are removed on the frame after they die, leaving only the ship.
		GameCore.update();
		assertEquals(1, GameCore.players.length);
	}

	@Test
	public void deadShipCostsALife() throws Exception {
		ship.adjustHealth(-ship.points);
		assertEquals(3, ship.type);
		// A dead ship costs a life on the next frame (3 to 2) and queues state 2.
		GameCore.update();
		assertEquals(2, GameCore.lives);
		assertEquals(2, GameCore.pendingState);
	}

	@Test
	public void reloadHoldsFireAndEnemiesFireEachWeaponWhenReloaded() throws Exception {
		// The reload started by the ship's constructor has not ended yet; setTarget starts it
		// again.
		assertFalse(ship.canFire());
		Thread.sleep(1000);
		assertTrue(ship.canFire());
		ship.setTarget(-1, -1);
		assertFalse(ship.canFire());

		// 103: bulletTable rows 7 (straight down) and 6 (aimed), reload 2500 ms
		Player enemy = enemy(40, 60, 0, 103, 30);
		// The constructor started the reload, so the first frame fires nothing, and after 2500 ms
		// one bullet comes from each of the two weapons.
		enemy.alignTo(ship.x, ship.y);
		assertEquals(0, GameCore.bullets.length);
		Thread.sleep(2500);
		enemy.alignTo(ship.x, ship.y);
		assertEquals(2, GameCore.bullets.length);
		Bullet straight = GameCore.bullets[0];
		Bullet aimed = GameCore.bullets[1];
		assertEquals(40, straight.damage);
		assertEquals(25, aimed.damage);
		assertEquals(1, aimed.side);
		straight.update(GameCanvas.screenBounds);
		aimed.update(GameCanvas.screenBounds);
		// At angle 90 the cosine term is zero, so x stays 40; the aimed bullet heads right and
		// down toward the ship.
		assertEquals(40, straight.x);
		assertTrue(aimed.x > 40 && aimed.y > enemy.y);
	}

	@Test
	public void enemiesMoveByBehaviourAndLeavePastTheBottom() {
		Player follower = enemy(50, 50, 1, 4, 30);
		Player weaver = enemy(GameCanvas.screenWidth - 4, 50, 2, 4, 30);
		Player straight = enemy(50, GameCanvas.screenHeight + 9, 0, 4, 30);
		follower.alignTo(120, 280);
		weaver.alignTo(120, 280);
		straight.alignTo(120, 280);
		// The follower moves 1 px toward x 120. The weaver's right edge is past the screen, so it
		// turns to behaviour 3 and moves left. The third enemy is past the bottom and is dead.
		assertEquals(51, follower.x);
		assertEquals(51, follower.y);
		assertEquals(GameCanvas.screenWidth - 5, weaver.x);
		assertEquals(3, straight.type);
	}

	@Test
	public void bulletsOffTheScreenGoAndImpactsEndAfterOnePlay() throws Exception {
		GameCore.bullets = new Bullet[] { bullet(10, 2, 270, 10, 0) };
		// A bullet at y 2 moving 8 px up leaves the screen bounds in one frame and is dropped.
		GameCore.update();
		assertEquals(0, GameCore.bullets.length);
		GameCore.spawnDrop(SpriteSheet.withBit16(6), 50, 50);
		Drop impact = ((Drop[]) get(GameCore.class, "drops"))[0];
		impact.update(GameCanvas.screenBounds);
		assertFalse(impact.expired);
		int start = SpriteSheet.animClock;
		// An impact is an animation that expires only after SpriteSheet reports it has played,
		// here after more than 9 animClock ticks.
		waitFor(() -> SpriteSheet.animClock - start > 9);
		impact.update(GameCanvas.screenBounds);
		assertTrue(impact.expired);

		// Speed -1 drifts with the scroll, and a cloud already below the bottom expires at once.
		Drop cloud = new Drop(50, GameCanvas.screenHeight + 9, 10, -1, -1, 90, 0);
		cloud.update(GameCanvas.screenBounds);
		assertTrue(cloud.expired);
	}

	@Test
	public void wavesFollowLevelConfigThenBossesThenVictory() throws Exception {
		// level 1: 2 to 3 enemies of the first kind, worth 10
		while (GameCore.players.length == 1) {
			GameCore.update();
		}
		// The wave is counted with the ship, so 2 or 3 enemies give 3 or 4 players.
		assertTrue(GameCore.players.length == 3 || GameCore.players.length == 4);
		for (int i = 1; i < GameCore.players.length; i++) {
			assertEquals(0, GameCore.players[i].imageId);
			assertEquals(10, GameCore.players[i].points);
		}
		// after its 5 waves, the next level
		GameCore.players = new Player[] { ship };
		set("spawnCounter", 5);
		while (GameCore.pendingState == -1) {
			GameCore.update();
		}
		assertEquals(1, GameCore.level);
		assertEquals(0, GameCore.pendingState);

		// level 11: one boss, and the second tile set from level 12
		GameCore.level = 10;
		GameCore.loadLevel(10);
		GameCore.pendingState = -1;
		while (GameCore.players.length == 1) {
			GameCore.update();
		}
		assertEquals(2, GameCore.players.length);
		assertEquals(10, GameCore.players[1].imageId);
		GameCore.loadLevel(11);
		assertEquals(15, get(TileScroller.class, "minType"));

		GameCore.level = 21;
		// Advancing from index 21 queues state 5.
		GameCore.nextLevel();
		assertEquals(5, GameCore.pendingState);
	}

	// Drops power-up kind (0-8) on the ship and plays a frame.
	void catchPowerUp(int kind) throws Exception {
		set("powerUps", new Drop[] { new Drop(ship.x, ship.y, SpriteSheet.withBit15(41 + kind), -1, 0, 90, 0) });
		set("nextPowerUpTime", Long.MAX_VALUE);
		GameCore.update();
		assertEquals(0, ((Drop[]) get(GameCore.class, "powerUps")).length);
	}

	@Test
	public void eachPowerUpActsWhenCaught() throws Exception {
		catchPowerUp(0);
		assertEquals(2, intOf("chainType"));
		// Catching the same kind again sets chainTimer to 20 instead of changing chainType;
		// another kind sets type 5 with timer 10.
		catchPowerUp(0);
		assertEquals(20, intOf("chainTimer"));
		catchPowerUp(3);
		assertEquals(5, intOf("chainType"));
		assertEquals(10, intOf("chainTimer"));

		catchPowerUp(4);
		assertEquals(1, intOf("missileCount"));
		GameCore.autoFire = false;
		// Autofire is off and a second has passed, so the frame below can fire only because of the
		// held fire action.
		Thread.sleep(1000);
		// the fire key, held while the menu's own drawing leaves it alone
		synchronized (GameCanvas.instance) {
			GameCanvas.pendingAction = 8;
			GameCore.update();
			GameCanvas.pendingAction = 0;
		}
		// The missile uses up the count and flies as a 90-damage bullet.
		assertEquals(0, intOf("missileCount"));
		assertEquals(1, GameCore.bullets.length);
		assertEquals(90, GameCore.bullets[0].damage);

		catchPowerUp(5);
		assertEquals(1, intOf("bonusType"));
		assertEquals(1, intOf("chainType"));
		catchPowerUp(6);
		assertEquals(2, intOf("bonusType"));
		assertEquals(10, intOf("bonusTimer"));

		catchPowerUp(7);
		assertTrue((Long) get(GameCore.class, "effectEndTime") > System.currentTimeMillis() + 29000);

		// heal: a life at full health, else health up to full
		GameCore.lives = 2;
		catchPowerUp(8);
		assertEquals(3, GameCore.lives);
		ship.adjustHealth(10 - ship.points);
		catchPowerUp(8);
		assertEquals(3, GameCore.lives);
		// From 10 health, healing gives 110 or full health, whichever is lower; the score of 90
		// comes from this test's catches, as no enemy is present.
		assertEquals(Math.min(ship.points, 110), ship.shots);
		assertEquals(90, intOf("score"));
	}
}
