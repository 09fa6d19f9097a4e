import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStartTest {
	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	private static int countColour(Image image, int y, int height, int rgb) {
		int[] row = new int[240 * height];
		image.getRGB(row, 0, 240, 0, y, 240, height);
		int count = 0;
		for (int i = 0; i < row.length; i++)
			if ((row[i] & 0xFFFFFF) == rgb)
				count++;
		return count;
	}

	@Test
	public void advertHandsOverToTheTitleScreen() {
		assertFalse(Emulator.midlet.advSlip.isStartScreen());
		assertSame(Emulator.canvas, Emulator.midlet.originCanvas);
		assertTrue(Emulator.canvas.isShown());
		assertNotNull(GameCanvas.images[GameScreen.IMAGE_BORDER]);

		Image screen = Image.createImage(240, 320);
		Emulator.canvas.paint(screen.getGraphics());
		assertEquals(240 * 10, countColour(screen, 0, 10, 0x102040));
		// The title in the font's own colour, the selected entry in the recoloured copy
		assertTrue(countColour(screen, 80, 18, 0xFFD660) > 50);
		assertEquals(0, countColour(screen, 160, 18, 0xFFD660));
		assertTrue(countColour(screen, 190, 18, 0xFFD660) > 50);
	}
}
