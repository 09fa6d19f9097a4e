import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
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

	private static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void soundChosenAsTheTuneEndsLeavesTheGameRunning() throws Exception {
		// MicroEmulator closes the player at the end of its track before it tells endOfMedia
		Emulator.waitFor(GameCanvas::isPlaying);
		Player[] players = (Player[]) get(GameCanvas.class, "players");
		players[0].close();
		Emulator.pressAction(Canvas.FIRE);
		Emulator.waitFor(() -> Emulator.storedSound() == 0);
		Emulator.pressAction(Canvas.DOWN);
		assertEquals(GameScreen.MENU_EXIT, get(GameScreen.class, "selected"));
		// Back on Sound: Sound On plays the tune anew
		Emulator.pressAction(Canvas.UP);
		Emulator.pressAction(Canvas.FIRE);
		Emulator.waitFor(() -> Emulator.storedSound() == 1);
		assertEquals(Player.STARTED, players[0].getState());
	}
}
