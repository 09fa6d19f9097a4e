import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.DeviceImpl;

public class GameStartTest {
	@BeforeClass
	public static void start() {
		Emulator.start("rally.jad");
	}

	private static int countColour(Image image, int y, int height, int rgb) {
		int[] row = new int[240 * height];
		image.getRGB(row, 0, 240, 40, y, 240, height);
		int count = 0;
		for (int i = 0; i < row.length; i++)
			if ((row[i] & 0xFFFFFF) == rgb)
				count++;
		return count;
	}

	@Test
	public void advertHandsOverToTheTitleScreen() {
		assertSame(Emulator.canvas, Emulator.midlet.originCanvas);
		assertTrue(Emulator.canvas.isShown());
		assertNotNull(GameCanvas.images[GameScreen.IMAGE_BORDER]);

		// What the 320x400 screen shows: the border round the 240x320 game area at (40, 40)
		Emulator.park();
		Image screen = (Image) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
		assertEquals(240 * 10, countColour(screen, 0, 10, 0x404048));
		assertEquals(240 * 10, countColour(screen, 40, 10, 0x102040));
		// The title in the font's own colour, the selected entry in the recoloured copy
		assertTrue(countColour(screen, 120, 18, 0xFFD660) > 50);
		assertEquals(0, countColour(screen, 200, 18, 0xFFD660));
		assertTrue(countColour(screen, 230, 18, 0xFFD660) > 50);
	}

	@Test
	public void resumeWhileTheAdvertShowsHandsOverToTheGame() throws Exception {
		// The host resumes the MIDlet while the advert shows and no origin is recorded yet
		ExtendTorpedoMidlet midlet = Emulator.midlet;
		midlet.originCanvas = null;
		Display.getDisplay(midlet).setCurrent(midlet.advSlip);
		Emulator.waitFor(midlet.advSlip::isShown);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		midlet.startOriginApp();
		Emulator.waitFor(Emulator.canvas::isShown);
		assertSame(Emulator.canvas, midlet.originCanvas);
		Emulator.waitFor(() -> !GameCanvas.controlTimer(16, 0));
	}
}
