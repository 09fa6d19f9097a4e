/*
 * Checks that the host's pause stops the engine timer and the title music and holds elapsed time
 * still, and that the host's resume starts both again.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GamePauseTest {
	@BeforeClass
	public static void start() {
		Emulator.start("rally.jad");
	}

	@Test
	public void pauseAndResumeStopAndRestartTimerAndMusic() throws Exception {
		// What the host does when its window is minimised and restored
		MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
		// controlTimer(16, 0) answers true while the timer is paused and false once it runs.
		assertTrue(GameCanvas.controlTimer(16, 0));
		assertFalse(GameCanvas.isPlaying());
		int paused = GameCanvas.getElapsedTime();
		Emulator.sleep(300);
		assertEquals(paused, GameCanvas.getElapsedTime());

		MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
		Emulator.waitFor(GameCanvas::isPlaying);
		assertFalse(GameCanvas.controlTimer(16, 0));
	}
}
