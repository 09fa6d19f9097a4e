import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameMenuTest {
	@BeforeClass
	public static void start() {
		Emulator.start("rally.jad");
	}

	// MicroEmulator's record stores keep no open count: closing here would close the game's too
	private static int storedSound() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", false);
			return store.getNumRecords() == 0 ? -1 : store.getRecord(1)[0];
		} catch (Exception e) {
			return -2;
		}
	}

	@Test
	public void soundEntryTogglesMusicAndIsStored() throws Exception {
		// DOWN then UP comes back to the sound entry, FIRE toggles it
		Emulator.pressAction(Canvas.DOWN);
		Emulator.pressAction(Canvas.UP);
		Emulator.pressAction(Canvas.FIRE);
		assertFalse(GameCanvas.isPlaying());
		Emulator.waitFor(() -> storedSound() == 0);

		// Read back on opening: a stored 'on' turns sound on again, so the next toggle stores 'off'
		RecordStore.openRecordStore("settings", false).setRecord(1, new byte[] { 1 }, 0, 1);
		GameScreen.openRecords();
		Emulator.press(-6);
		Emulator.waitFor(() -> storedSound() == 0);
		Emulator.pressAction(Canvas.FIRE);
		Emulator.waitFor(() -> storedSound() == 1);
		Emulator.waitFor(GameCanvas::isPlaying);
	}
}
