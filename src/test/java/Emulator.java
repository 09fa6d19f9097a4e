/*
 * Starts the MIDlet in MicroEmulator's headless device, as org.microemu.app.Headless does, with
 * a descriptor from src/test/resources, and waits until the title screen runs.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Emulator {
	static ExtendTorpedoMidlet midlet;
	static GameCanvas canvas;

	static void start(String descriptor) {
		System.setProperty("microedition.platform", "MicroEmulator");
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "320", "400", "--propertiesjad", "src/test/resources/" + descriptor, "ExtendTorpedoMidlet" });
		midlet = (ExtendTorpedoMidlet) GameMain.instance;
		// Sound is on by default: the title music starts on the first frame after the hand-over
		waitFor(GameCanvas::isPlaying);
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Pauses the MIDlet as the host does, so the frame loop and paint leave the engine alone. */
	static void park() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		sleep(200);
	}

	/** The stored sound setting, -1 with no record. MicroEmulator's record stores keep no open
	 * count: closing one here would close the game's too. */
	static int storedSound() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", false);
			return store.getNumRecords() == 0 ? -1 : store.getRecord(1)[0];
		} catch (Exception e) {
			return -2;
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, each held over a few frames so the frame loop sees it. */
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		sleep(120);
		canvas.keyReleased(keyCode);
		sleep(120);
	}

	static void pressAction(int gameAction) {
		press(canvas.getKeyCode(gameAction));
	}
}
