import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameExitTest {
	@BeforeClass
	public static void start() {
		Emulator.start("rally.jad");
	}

	@Test
	public void exitWritesPendingSettingAndEndsMidlet() throws Exception {
		// Sound off, then Exit: the setting is in the store when the MIDlet has ended
		Emulator.pressAction(Canvas.FIRE);
		Emulator.pressAction(Canvas.DOWN);
		Emulator.pressAction(Canvas.FIRE);
		assertTrue(GameCanvas.isQuit());
		Emulator.waitFor(() -> MIDletBridge.getMIDletContext(Emulator.midlet) == null);
		assertEquals(0, Emulator.storedSound());
	}
}
