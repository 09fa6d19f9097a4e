import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Timer, input, sound and maths, with the title screen's frame loop running. */
public class EngineTest {
	@BeforeClass
	public static void start() {
		Emulator.start("rally.jad");
	}

	@Test
	public void timerPausesResumesAndIsSet() {
		GameCanvas.controlTimer(0, 0);
		assertTrue(GameCanvas.controlTimer(16, 0));
		GameCanvas.controlTimer(5, 5000);
		Emulator.sleep(300);
		assertEquals(5000, GameCanvas.getElapsedTime());
		GameCanvas.controlTimer(1, 0);
		assertFalse(GameCanvas.controlTimer(16, 0));
		Emulator.sleep(100);
		int elapsed = GameCanvas.getElapsedTime();
		// The 300 ms paused are not counted
		assertTrue(elapsed >= 5100 && elapsed < 5300);
	}

	@Test
	public void keysMapToLogicalKeys() {
		GameCanvas canvas = Emulator.canvas;
		// 4 is the digit and, on the numpad, LEFT
		canvas.keyPressed('4');
		assertTrue(GameCanvas.isHeld(13) && GameCanvas.isHeld(1));
		canvas.keyReleased('4');
		assertFalse(GameCanvas.isHeld(13) || GameCanvas.isHeld(1));
		canvas.keyPressed(-7);
		assertTrue(GameCanvas.isHeld(6));
		canvas.keyReleased(-7);
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		assertTrue(GameCanvas.isHeld(2));
		canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
		assertFalse(GameCanvas.isHeld(2));
	}

	@Test
	public void pressesCountOnceAndRepeatWhileHeld() {
		GameCanvas canvas = Emulator.canvas;
		canvas.keyPressed('1');
		Emulator.waitFor(() -> GameCanvas.isJustPressed(10));
		Emulator.waitFor(() -> !GameCanvas.isJustPressed(10));
		// Fires at once, then not before 500 ms, then every 250 ms
		assertTrue(GameCanvas.canFire(10, 0));
		assertFalse(GameCanvas.canFire(10, 0));
		Emulator.sleep(600);
		assertTrue(GameCanvas.canFire(10, 0));
		assertFalse(GameCanvas.canFire(10, 0));
		Emulator.sleep(350);
		assertTrue(GameCanvas.canFire(10, 0));
		// Held over 750 ms: not a tap
		canvas.keyReleased('1');
		assertFalse(GameCanvas.wasRecentlyReleased(10));
		canvas.keyPressed('1');
		assertFalse(GameCanvas.wasRecentlyReleased(10));
		canvas.keyReleased('1');
		assertTrue(GameCanvas.wasRecentlyReleased(10));
		assertFalse(GameCanvas.wasRecentlyReleased(10));
	}

	@Test
	public void digitRepeatsAfterHalfASecondOnEveryPress() {
		GameCanvas canvas = Emulator.canvas;
		canvas.keyPressed('9');
		assertTrue(GameCanvas.canFire(18, 0));
		canvas.keyReleased('9');
		// The second press waits the same 500 ms before its first repeat
		canvas.keyPressed('9');
		assertTrue(GameCanvas.canFire(18, 0));
		Emulator.sleep(300);
		assertFalse(GameCanvas.canFire(18, 0));
		canvas.keyReleased('9');
	}

	@Test
	public void queuedTrackStartsWhenTheFirstEnds() {
		// Forget the title music, so no player is current
		GameCanvas.reset(false, true);
		GameCanvas.loadTrack(1, "/short.mid");
		GameCanvas.loadTrack(2, "/title.mid");
		GameCanvas.playTrack(1);
		assertTrue(GameCanvas.isPlaying());
		GameCanvas.playTrack(2);
		Emulator.sleep(1500);
		// Track 2 is current: stopping it leaves nothing playing, and it is gone
		GameCanvas.stopTrack(2);
		assertFalse(GameCanvas.isPlaying());
		GameCanvas.playTrack(2);
		assertFalse(GameCanvas.isPlaying());

		GameCanvas.reset(false, false);
		GameCanvas.loadTrack(2, "/short.mid");
		GameCanvas.playTrack(2);
		assertFalse(GameCanvas.isPlaying());
	}

	@Test
	public void tracksLoadIntoTheirOwnSlot() {
		GameCanvas.reset(false, true);
		GameCanvas.loadTrack(3, "/short.mid");
		GameCanvas.playTrack(3);
		assertTrue(GameCanvas.isPlaying());
	}

	@Test
	public void sineSortAndTempo() {
		// A full turn is 2^21, the peak about 2^20
		int quarter = 524288, peak = GameCanvas.sineValue(quarter);
		assertEquals(1 << 20, peak, 1 << 10);
		assertEquals(0, GameCanvas.sineValue(0));
		assertEquals(peak, GameCanvas.cosValue(0));
		assertEquals(0, GameCanvas.sineValue(2 * quarter));
		assertEquals(-peak, GameCanvas.sineValue(3 * quarter));
		assertEquals(0, GameCanvas.cosValue(quarter));
		assertEquals(0, GameCanvas.sineValue(4 * quarter));

		int[] values = { 3, 1, 2, 0 };
		GameCanvas.sortInts(values, 3, false);
		assertArrayEquals(new int[] { 1, 2, 3, 0 }, values);
		GameCanvas.sortInts(values, 4, true);
		assertArrayEquals(new int[] { 3, 2, 1, 0 }, values);
		assertEquals(9765, GameCanvas.convertTempo(120));
	}
}
