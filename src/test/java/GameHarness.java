import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the packaged suite in MicroEmulator's headless mode, in this JVM, and drives GameCanvas
 * with its own key and pointer events while the game's thread paints it, as the emulator does.
 */
public abstract class GameHarness {
	/**
	 * These are the negative key codes GameCanvas gets in keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// The suite's manifest, as a jad, gives the MIDlet its properties (MIDlet-Version).
	static void startGame() throws Exception {
		File jad = File.createTempFile("shooter", ".jad");
		jad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jad);
		new JarFile("target/shooter.jar").getManifest().write(out);
		out.close();
		// The system class loader gives the tests the same game classes, so statics such as
		// GameCanvas.instance are the running game's.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
				"--propertiesjad", jad.getPath(), "GameMidlet" });
	}

	// First start: English, then no music, up to the main menu.
	static void toMainMenu() throws Exception {
		waitFor(() -> screen() == 0);
		key(FIRE);
		waitFor(() -> screen() == 1);
		key(RIGHT_SOFT);
		waitFor(() -> screen() == 2);
	}

	static void key(int code) throws Exception {
		GameCanvas.instance.keyPressed(code);
		// The 100 ms hold lets the game's thread see the key down, and the 250 ms after release
		// lets it act before the next step.
		Thread.sleep(100);
		GameCanvas.instance.keyReleased(code);
		Thread.sleep(250);
	}

	static void hold(int code, long ms) throws Exception {
		GameCanvas.instance.keyPressed(code);
		Thread.sleep(ms);
		GameCanvas.instance.keyReleased(code);
	}

	static void tap(int x, int y) throws Exception {
		GameCanvas.instance.pointerPressed(x, y);
		Thread.sleep(100);
		GameCanvas.instance.pointerReleased(x, y);
		Thread.sleep(250);
	}

	// Waits up to 20 s for the condition and returns the GameCanvas screens seen meanwhile.
	static List<Integer> waitFor(Callable<Boolean> condition) throws Exception {
		List<Integer> seen = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out on screen " + screen() + ", item " + GameCanvas.selectedIndex, System.currentTimeMillis() < end);
			// A screen is recorded only when it differs from the last one, so the list shows the
			// order of screens.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != screen()) {
				seen.add(screen());
			}
			Thread.sleep(5);
		}
		return seen;
	}

	static int screen() throws Exception {
		// state is private, hence reflection; this and get() read static fields only.
		return (Integer) get(GameCanvas.class, "state");
	}

	static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static byte[] record(String name) throws Exception {
		// With false the store is not created, so a missing store throws; the data is read from
		// record 1.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}
}
