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

	@Test
	public void soundEntryTogglesMusicAndIsStored() throws Exception {
		// DOWN then UP comes back to the sound entry, FIRE toggles it
		Emulator.pressAction(Canvas.DOWN);
		Emulator.pressAction(Canvas.UP);
		Emulator.pressAction(Canvas.FIRE);
		assertFalse(GameCanvas.isPlaying());
		Emulator.waitFor(() -> Emulator.storedSound() == 0);

		// Read back on opening: a stored 'on' turns sound on again, so the next toggle stores 'off'
		RecordStore.openRecordStore("settings", false).setRecord(1, new byte[] { 1 }, 0, 1);
		GameScreen.openRecords();
		Emulator.press(-6);
		Emulator.waitFor(() -> Emulator.storedSound() == 0);
		Emulator.pressAction(Canvas.FIRE);
		Emulator.waitFor(() -> Emulator.storedSound() == 1);
		Emulator.waitFor(GameCanvas::isPlaying);
	}
}
